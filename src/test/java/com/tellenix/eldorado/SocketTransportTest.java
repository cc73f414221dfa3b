package com.tellenix.eldorado;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.Engine;
import host.Game;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTransportTest {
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
      Engine.await("onAndroidSocketChangeState", 2, 10000);
      Socket peer = server.accept();
      SocketTransport.androidSendBytes("hello ".getBytes());
      SocketTransport.androidSendBytes("world".getBytes());
      idleFor(0);
      assertEquals("hello world", new String(peer.getInputStream().readNBytes(11)));
      peer.getOutputStream().write("pong".getBytes());
      Engine.Call received = Engine.await("onAndroidReceiveBytes");
      assertEquals("pong true", received.arg(0) + " " + received.thread.startsWith("GLThread"));

      peer.close();
      assertEquals("-100", Engine.await("onAndroidSocketError").arg(0));
      idleFor(149);
      assertEquals("346", states());
      idleFor(1);
      Engine.await("onAndroidSocketReconnect");
      assertEquals("34634", states());
      peer = server.accept();
      peer.getOutputStream().write("again".getBytes());
      assertEquals("again", Engine.await("onAndroidReceiveBytes", 2, 10000).get(1).arg(0));
      assertEquals(0.1f, SocketTransport.sharedManager().reconnectDelay, 0);

      SocketTransport.androidDisconnectExplicitSocket();
      Engine.await("onAndroidSocketChangeState", 6, 10000);
      assertEquals(-1, peer.getInputStream().read());
      idleFor(60000);
      assertEquals("346346 1", states() + " " + Engine.calls("onAndroidSocketError").size());
    }
  }

  @Test
  public void reconnectDelayGrowsByHalfToOneMinute() throws Exception {
    Game.launch();
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    SocketTransport.androidConnectSocket("127.0.0.1", closed.getLocalPort(), false);
    for (int i = 1; i <= 18; i++) {
      Engine.await("onAndroidSocketError", i, 10000);
      float delay = SocketTransport.sharedManager().reconnectDelay;
      assertEquals(Math.min(0.1 * Math.pow(1.5, i), 60), delay, 0.001 * delay);
      idleFor((long) (delay * 1000));
    }
    SocketTransport.androidDisconnectExplicitSocket();
    idleFor(0);
  }
}
