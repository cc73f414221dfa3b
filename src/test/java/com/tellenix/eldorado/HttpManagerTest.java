/*
 * Drives HttpManager against a local single-threaded HTTP server and checks the arguments each
 * onHttpComplete call reports. Server records every raw request and answers request n with
 * reply(n). done and result fetch the n-th callback, and result flattens its arguments into one
 * comparable string. The tests cover GET versus POST, the no-callback variant, refused
 * connections, retrying 500 responses, the config-version header merged into JSON bodies, and how
 * saved files are named.
 */
package com.tellenix.eldorado;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Engine;
import host.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
  // reply(n) answers the n-th request: "status\r\nheaders\r\n\r\nbody"
  static class Server extends Thread {
    /**
     * Port 0 picks a free loopback port and url() reads it back, so no test hard-codes a port.
     */
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    /**
     * The server thread adds to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final IntFunction<String> reply;

    Server(IntFunction<String> reply) throws IOException {
      this.reply = reply;
      // Field initializers run before the constructor body, so the socket is bound before the
      // accept loop starts.
      start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    @Override
    public void run() {
      // The loop ends only when accept or I/O throws, which is how closing socket in stop() ends
      // the thread.
      while (true) {
        try (Socket s = socket.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
          String request = in.readLine(), line;
          int length = 0;
          // Headers are read up to the blank line, and the last Content-Length header seen decides
          // how many body chars follow.
          while (!(line = in.readLine()).isEmpty()) {
            request += "\n" + line;
            length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
          }
          char[] body = new char[length];
          // read may return fewer chars than asked, so it loops until length chars are in;
          // ISO-8859-1 keeps one char per byte, so the count matches the header.
          for (int n = 0; n < length; n += in.read(body, n, length - n)) { }
          requests.add(request + "\n\n" + new String(body));
          // The reply is split at its first blank line: "200 OK\r\nN: 1\r\n\r\nbody1" gives the
          // status and headers plus "body1", and the body's char count becomes Content-Length.
          String[] answer = reply.apply(requests.size()).split("\r\n\r\n", 2);
          s.getOutputStream().write(("HTTP/1.1 " + answer[0] + "\r\nContent-Length: " + answer[1].length()
              + "\r\nConnection: close\r\n\r\n" + answer[1]).getBytes(ISO_8859_1));
        } catch (IOException e) {
          return;
        }
      }
    }
  }

  Server server;

  @After
  public void stop() throws IOException {
    server.socket.close();
  }

  static Engine.Call done(int count) {
    // Asks Engine.await for count onHttpComplete calls within 30000 ms and picks the one at index
    // count - 1.
    return Engine.await("onHttpComplete", count, 30000).get(count - 1);
  }

  static String result(int count) {
    Engine.Call call = done(count);
    // The first five arguments plus the header array in argument 5 become one string, so a single
    // assertEquals checks status, body and headers.
    return Arrays.asList(call.args).subList(0, 5) + Arrays.toString((String[]) call.args[5]);
  }

  @Test
  public void requestUrlGetPostAndNoCallback() throws Exception {
    Game.launch();
    server = new Server(n -> "200 OK\r\nED-config-version: 7\r\n\r\n{\"n\":" + n + "}");
    Engine.server = server.url("");
    HttpManager.requestURL(1, JNIUtils.getBaseRequestURL("/get"), "a=1&b=2", "", true, false, false);
    // The header value 7 appears both as an argument and as config_version appended inside the
    // JSON body.
    assertEquals("[1, 0, 200, 7, {\"n\":1, \"config_version\":7}][ED-config-version, 7, Content-Length, 7, Connection, close]", result(1));
    HttpManager.requestURL(2, JNIUtils.getBaseRequestURL("/post"), "x=y z", "", false, false, false);
    // The POST's callback is expected on a GLThread, not on the test thread.
    assertTrue(done(2).thread.startsWith("GLThread"));
    HttpManager.requestURLNoCallback(server.url("/quiet"), "k=v", false, true);
    // Closing a freshly bound socket leaves a port that refuses connections; reply is null because
    // it never answers.
    Server refused = new Server(null);
    refused.socket.close();
    HttpManager.requestURLAndSave(3, refused.url("/"), "");
    // The refused save reports -3 with status 0, and the total of three callbacks shows
    // requestURLNoCallback added none.
    assertEquals("[3, -3, 0, 0, ]null 3", result(3) + " " + Engine.calls("onHttpComplete").size());
    assertTrue(server.requests.get(0).startsWith("GET /get?a=1&b=2 "));
    assertTrue(server.requests.get(1).matches("(?s)POST /post .*\n\nx=y z"));
    assertTrue(server.requests.get(2).matches("(?s)POST /quiet .*\n\nk=v"));
  }

  @Test
  public void serverErrorIsRetriedAtMostThreeTimes() throws Exception {
    Game.launch();
    // The first five requests get 500. Request 1 is sent four times (N 1 to 4) and reports the
    // last 500. Request 2 meets the fifth 500, then gets 200 from the sixth and reports body6.
    server = new Server(n -> (n <= 5 ? "500 Oops" : "200 OK") + "\r\nN: " + n + "\r\n\r\nbody" + n);
    HttpManager.requestURL(1, server.url("/a"), "", "", true, false, false);
    assertEquals("[1, 0, 500, 0, ][N, 4, Content-Length, 5, Connection, close] 4", result(1) + " " + server.requests.size());
    HttpManager.requestURL(2, server.url("/b"), "", "", true, false, false);
    assertEquals("[2, 0, 200, 5, body6][N, 6, Content-Length, 5, Connection, close]", result(2));
  }

  @Test
  public void configVersionOnlyIntoJsonWithHeader() throws Exception {
    Game.launch();
    // The first reply has the header but a non-JSON body, and the second has JSON but no header;
    // neither body is changed except that the spaces around " text " are trimmed.
    server = new Server(n -> "200 OK\r\n" + (n == 1 ? "ED-config-version: 3\r\n\r\n text " : "X: 1\r\n\r\n{\"a\":1}"));
    String bodies = "";
    for (int i = 1; i <= 2; i++) {
      HttpManager.requestURL(i, server.url("/"), "", "", true, false, false);
      bodies += done(i).arg(4) + " ";
    }
    assertEquals("text {\"a\":1} ", bodies);
  }

  @Test
  public void saveNamesFilesFromUrlAndTypeAndRaw() throws Exception {
    eldorado activity = Game.launch().get();
    String[] types = {"image/png", ".png", "image/jpeg", ".jpg", "image/gif", ".gif", "text/plain", "", "a/zip", ""};
    // types holds Content-Type and extension pairs. Request n gets types[max(0, 2n-6)], so
    // requests 1 to 3 get image/png, and 4 to 7 get image/jpeg, image/gif, text/plain and a/zip.
    server = new Server(n -> "200 OK\r\nContent-Type: " + types[Math.max(0, 2 * n - 6)] + "\r\n\r\nPNG" + n);
    File named = new File(activity.getFilesDir(), "saved.png");
    HttpManager.requestURLAndSave(1, server.url("/pic"), named.getPath());
    // With these flags the result's argument 4 is the raw body PNG2, not a JSON result.
    HttpManager.requestURL(2, server.url("/raw"), "", "", true, true, true);
    String json = "[%d, 0, 200, 4, {\"result\":\"success\", \"filename\":\"%s\", \"http_status_code\":\"200\"}]";
    assertTrue(result(1).startsWith(String.format(json, 1, named.getAbsolutePath())));
    assertEquals("PNG2 PNG1", done(2).arg(4) + " " + Files.readString(named.toPath()));
    for (int i = 3; i <= 7; i++) {
      HttpManager.requestURLAndSave(i, server.url("/d.x/a*b!c@d'e?f=g&h=" + i), "");
      // The expected cache name is the full URL with each punctuation character turned into '_',
      // plus the extension from types[2i-5]: i=3 gives .png, i=4 .jpg, i=5 .gif, and i=6 and 7 get
      // none.
      File cached = new File(activity.getCacheDir(), server.url("_d_x_a_b_c_d_e_f_g_h_" + i).replaceAll("[:/.]", "_") + types[2 * i - 5]);
      assertTrue(result(i).startsWith(String.format(json, i, cached.getAbsolutePath())));
      assertEquals("PNG" + i, Files.readString(cached.toPath()));
    }
  }
}
