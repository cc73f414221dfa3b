/*
 * Starts the game under Robolectric as Android does (the application, then the launcher activity)
 * for runs and tests, with a fresh engine stand-in and the store type a build sets in its manifest.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.tellenix.eldorado.eldorado;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Game {
  /** Launches a Google Play build. */
  public static ActivityController<eldorado> launch() {
    return launch("google");
  }

  /** Launches a build whose manifest has this STORE_TYPE ("google" or "amazon"). */
  public static ActivityController<eldorado> launch(String storeType) {
    Engine.reset();
    android.content.Context context = RuntimeEnvironment.getApplication();
    Bundle metaData = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    metaData.putString("STORE_TYPE", storeType);
    return Robolectric.buildActivity(eldorado.class).setup();
  }
}
