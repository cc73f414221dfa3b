/*
 * Checks the string SplunkLog hands to the engine, and that an slf4j logger forwards error
 * messages to logSplunkNative but not debug ones. Also checks that IGDocsFolder.writeFile returns
 * the absolute path or null, and that RandomNumber.randomInt(6) stays within 0 to 5.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Engine;
import host.Game;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplunkLogTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void sendReachesEngineWithDocumentedString() {
    Game.launch();
    new SplunkLog().setLogName("buy").setProductId("p1").send();
    new SplunkLog().setLogName("iap").setErrorCode(3).appendExtra("&a=1").send();
    // The expected strings put the set fields first, then is_c=0, then any appended extra.
    assertEquals("log=buy&productID=p1&is_c=0", Engine.calls("logSplunkStringDictNative").get(0).arg(0));
    assertEquals("log=iap&error_code=3&is_c=0&a=1", Engine.calls("logSplunkStringDictNative").get(1).arg(0));
  }

  @Test
  public void errorLogsReachSplunkAndDebugLogsDoNot() {
    Game.launch();
    org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SplunkLogTest.class);
    logger.debug("debug {}", 1);
    assertTrue(Engine.calls("logSplunkNative").isEmpty());
    // The placeholders are filled in before the message reaches the engine, as the third argument
    // after "errtype" and "log_err".
    logger.error("broken {} of {}", 2, 3);
    Engine.Call call = Engine.calls("logSplunkNative").get(0);
    assertEquals("errtype", call.arg(0));
    assertEquals("log_err", call.arg(1));
    assertEquals("broken 2 of 3", call.arg(2));
  }

  @Test
  public void docsFolderWritesFilesAndRandomStaysInRange() throws Exception {
    File file = new File(folder.getRoot(), "a.bin");
    assertEquals(file.getAbsolutePath(), IGDocsFolder.sharedManager().writeFile(file.getPath(), new byte[] {1, 2}));
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
    // Writing to a directory path fails and returns null instead of a path.
    assertNull(IGDocsFolder.sharedManager().writeFile(folder.getRoot().getPath(), new byte[] {1}));

    // 200 draws each have to fall in 0 to 5 for a bound of 6.
    for (int i = 0; i < 200; i++) {
      int value = RandomNumber.randomInt(6);
      assertTrue(value >= 0 && value < 6);
    }
  }
}
