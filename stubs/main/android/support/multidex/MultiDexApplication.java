/*
 * Stand-in for the Android support library's MultiDexApplication: on the Android versions this
 * game targets the runtime loads every dex file itself, so this is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
