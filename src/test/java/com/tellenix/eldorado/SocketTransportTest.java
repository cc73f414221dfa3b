/*
 * Tests SocketTransport's connect, send, receive, reconnect and disconnect against real loopback
 * sockets. Its state changes are read as one string of onAndroidSocketChangeState codes in order.
 * Reconnects are delayed work that fires only when the main looper is idled, so idleFor steps the
 * clock to just before and then onto each delay. Each test ends with an explicit disconnect and an
 * idle so no reconnect stays pending.
 */
package com.tellenix.eldorado;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.Engine;
import host.Game;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTransportTest {
  /**
   * Concatenates the state codes in call order; for example, calls with 3, 4 and 6 give "346".
   */
  static String states() {
    String codes = "";
    for (Engine.Call call : Engine.calls("onAndroidSocketChangeState")) {
      codes += call.arg(0);
    }
    return codes;
  }

  static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
  }

  @Test
  public void connectSendReceiveReconnectAndDisconnect() throws Exception {
    Game.launch();
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), false);
      // The TCP connection completes in the server's backlog, so the transport reaches its second
      // state before accept is called.
      Engine.await("onAndroidSocketChangeState", 2, 10000);
      Socket peer = server.accept();
      SocketTransport.androidSendBytes("hello ".getBytes());
      SocketTransport.androidSendBytes("world".getBytes());
      // Idling before the read lets both sends reach the peer; reading exactly 11 bytes shows they
      // arrive in order as one stream.
      idleFor(0);
      assertEquals("hello world", new String(peer.getInputStream().readNBytes(11)));
      peer.getOutputStream().write("pong".getBytes());
      Engine.Call received = Engine.await("onAndroidReceiveBytes");
      assertEquals("pong true", received.arg(0) + " " + received.thread.startsWith("GLThread"));

      peer.close();
      // The peer closing the link reports error -100.
      assertEquals("-100", Engine.await("onAndroidSocketError").arg(0));
      // The reconnect is still pending at 149 ms and fires at 150 ms, so the delay after this
      // first error is 0.15 s, which is 0.1 s grown by half.
      idleFor(149);
      assertEquals("346", states());
      idleFor(1);
      Engine.await("onAndroidSocketReconnect");
      assertEquals("34634", states());
      peer = server.accept();
      peer.getOutputStream().write("again".getBytes());
      assertEquals("again", Engine.await("onAndroidReceiveBytes", 2, 10000).get(1).arg(0));
      // A successful reconnect resets the delay to 0.1.
      assertEquals(0.1f, SocketTransport.sharedManager().reconnectDelay, 0);

      SocketTransport.androidDisconnectExplicitSocket();
      Engine.await("onAndroidSocketChangeState", 6, 10000);
      assertEquals(-1, peer.getInputStream().read());
      // A minute of idling after an explicit disconnect brings no reconnect and no further error,
      // so the states stay "346346".
      idleFor(60000);
      assertEquals("346346 1", states() + " " + Engine.calls("onAndroidSocketError").size());
    }
  }

  @Test
  public void threadsOfAClosedConnectionLeaveTheNextAlone() throws Exception {
    Game.launch();
    InetAddress local = InetAddress.getByName("127.0.0.1");
    List<Socket> queued = new ArrayList<Socket>();
    // full has a backlog of 1 and never accepts, so these client connects pile up until one times
    // out, and the transport's own connect to it then hangs.
    try (ServerSocket full = new ServerSocket(0, 1, local); ServerSocket server = new ServerSocket(0, 5, local)) {
      // Fills the backlog that nobody accepts from, so the next connect to it waits.
      try {
        while (queued.size() < 10) {
          queued.add(new Socket());
          queued.get(queued.size() - 1).connect(new InetSocketAddress(local, full.getLocalPort()), 1000);
        }
      } catch (SocketTimeoutException e) {
      }
      SocketTransport.androidConnectSocket("127.0.0.1", full.getLocalPort(), false);
      Engine.await("onAndroidSocketChangeState");
      // The sleep gives the transport's connect time to block before it is abandoned.
      Thread.sleep(500);
      SocketTransport.androidDisconnectExplicitSocket();
      SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), false);
      Engine.await("onAndroidSocketChangeState", 4, 10000);
      Socket peer = server.accept();
      peer.getOutputStream().write("b".getBytes());
      assertEquals("b", Engine.await("onAndroidReceiveBytes").arg(0));
      // The abandoned attempt adds no state and no error once the new connection is up.
      assertEquals("3634 0", states() + " " + Engine.calls("onAndroidSocketError").size());

      // The peer resets the link: the blocked read and the next write both fail, one reconnect.
      peer.setSoLinger(true, 0);
      peer.close();
      // The sleeps let the blocked read fail and the queued write run before the 150 ms reconnect
      // delay is idled through.
      Thread.sleep(100);
      SocketTransport.sharedManager().enqueueMessage("x".getBytes());
      Thread.sleep(300);
      idleFor(150);
      Engine.await("onAndroidSocketReconnect");
      assertEquals("3634634 1", states() + " " + Engine.calls("onAndroidSocketError").size());
      SocketTransport.androidDisconnectExplicitSocket();
      idleFor(0);
    } finally {
      for (Socket socket : queued) {
        socket.close();
      }
    }
  }

  @Test
  public void sslTakesOnlyTheNameInTheServersCertificate() throws Exception {
    Game.launch();
    // keytool from the running JDK makes a short-lived EC key pair whose certificate names only
    // localhost; the same keystore serves as key and trust source.
    Path store = Files.createTempDirectory("tls").resolve("server.p12");
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.toString(), "-storepass", "secret").inheritIO().start().waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keys.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "secret".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    SSLContext before = SSLContext.getDefault();
    // The test relies on this default context for the transport to trust the certificate, and the
    // finally block restores the previous default.
    SSLContext.setDefault(context);
    try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
      new Thread(() -> {
        while (true) {
          try {
            Socket socket = server.accept();
            accepted.add(socket);
            socket.getOutputStream().write("hi".getBytes());
          } catch (IOException e) {
            if (server.isClosed()) {
              return;
            }
          }
        }
      }).start();
      SocketTransport.androidConnectSocket("localhost", server.getLocalPort(), true);
      assertEquals("hi", Engine.await("onAndroidReceiveBytes").arg(0));
      SocketTransport.androidDisconnectExplicitSocket();
      SocketTransport.androidConnectSocket("127.0.0.1", server.getLocalPort(), true);
      assertEquals("-100", Engine.await("onAndroidSocketError").arg(0));
      assertEquals(1, Engine.calls("onAndroidReceiveBytes").size());
      SocketTransport.androidDisconnectExplicitSocket();
      idleFor(0);
      // The accept thread stops only when the server socket closes, so the accepted sockets are
      // closed here.
      for (Socket socket : accepted) {
        socket.close();
      }
    } finally {
      SSLContext.setDefault(before);
    }
  }

  @Test
  public void reconnectDelayGrowsByHalfToOneMinute() throws Exception {
    Game.launch();
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    SocketTransport.androidConnectSocket("127.0.0.1", closed.getLocalPort(), false);
    // Each failed connect grows the delay by half, up to 60 s. After error i it is 0.1 × 1.5^i,
    // for example 0.15, 0.225 and 0.3375 s; from i=16 (about 65.7 s) it stays at 60.
    for (int i = 1; i <= 18; i++) {
      Engine.await("onAndroidSocketError", i, 10000);
      float delay = SocketTransport.sharedManager().reconnectDelay;
      assertEquals(Math.min(0.1 * Math.pow(1.5, i), 60), delay, 0.001 * delay);
      // Idling for exactly the delay runs the next attempt, which fails on the closed port and
      // raises error i+1.
      idleFor((long) (delay * 1000));
    }
    SocketTransport.androidDisconnectExplicitSocket();
    idleFor(0);
  }
}
