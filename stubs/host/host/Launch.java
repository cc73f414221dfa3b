/*
 * Starts the game under Robolectric, as Android would (the application, then the launcher
 * activity), lets the engine stand-in make a few of the calls a native engine makes at start,
 * and prints what the engine received. Run: mvn -B test -Dtest=Launch
 */
package host;

import com.sun.net.httpserver.HttpServer;
import com.tellenix.eldorado.HttpManager;
import com.tellenix.eldorado.JNIUtils;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "{\"result\":\"success\"}".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      Game.launch();
      Engine.server = "http://127.0.0.1:" + server.getAddress().getPort();

      System.out.println("device: " + JNIUtils.androidGetDeviceModel() + ", Android "
          + JNIUtils.getOSVersion() + ", app " + JNIUtils.getAppVersionString() + ", id "
          + JNIUtils.getDeviceID());
      HttpManager.requestURL(1, JNIUtils.getBaseRequestURL("/api/config/"), "", "", true, false, false);
      JNIUtils.callLuaHandleCommand("game_started");
      Engine.await("onHttpComplete");
      Engine.await("callLuaHandlerNative");

      System.out.println("The engine received " + Engine.calls.size() + " calls:");
      for (Engine.Call call : Engine.calls) {
        System.out.println("  " + call);
      }
    } finally {
      server.stop(0);
    }
  }
}
