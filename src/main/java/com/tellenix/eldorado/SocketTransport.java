/*
 * Keeps one shared socket connection for native code. Static entry points post connect, disconnect
 * and send requests onto the handler thread, where the singleton from sharedManager runs them.
 * connect starts two threads: a reader, which opens a plain or SSL socket and posts each chunk it
 * reads, the end of stream or an error back to the handler thread; and a writer, which drains
 * pendingMessages into the output stream. onSocketState turns those results into state changes,
 * received bytes or a reconnect with a growing delay, and the native callbacks get each outcome
 * through the activity's surface view queue. setActivity must be called before any state change,
 * because every queue method casts and uses that activity.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class provides a means to manage socket connections
public class SocketTransport {
  private static final Logger logger = LoggerFactory.getLogger(SocketTransport.class);
  
  /**
   * The code is what queueStateChange passes to native code. Only CONNECTING, CONNECTED and
   * DISCONNECTED are set in this class.
   */
  public enum NetworkState {
    INIT(0,"init"),
    PENDING_AUTH(1,"pending_auth"),
    AUTHENTICATED(2,"authenticated"),
    CONNECTING(3, "connecting"),
    CONNECTED(4, "connected"),
    DISCONNECTING(5, "disconnecting"),
    DISCONNECTED(6, "disconnected"),
    UNAVAILABLE(7, "unavailable");
    
    private int code;
    private String label;
    
    NetworkState(int code, String label) {
      this.code = code;
      this.label = label;
    }
    public int getCode() {
      return code;
    }
    public String getLabel() {
      return label;
    }
  }

  /**
   * Results the reader and writer threads hand to onSocketState, which treats OUTPUT_HAS_SPACE as
   * a no-op.
   */
  public enum SocketState {
    OPEN_COMPLETED("open_completed"),
    INPUT_HAS_BYTES("input_has_bytes"),
    OUTPUT_HAS_SPACE("output_has_space"),
    ERROR_OCCURRED("error_occurred"),
    END_ENCOUNTERED("end_encountered");

    private String label;

    SocketState(String label) {
      this.label = label;
    }
  }
 
  public static final int eTransportErr_noErr = 0;
  /**
   * Passed to onAndroidSocketError each time a dropped connection schedules a reconnect.
   */
  public static final int eTransportErr_reconnect = -100;
  
  Activity activity = null;
  
  /**
   * These defaults are replaced by initSocket before each connect made through
   * androidConnectSocket.
   */
  String host = "10.0.2.2";
  int port = 1025;
  boolean useSsl = false;
  
  SocketReader reader = null;
  SocketWriter writer = null;
  Socket socket = null;
  /**
   * Bound to the looper of the thread that first calls sharedManager. Posted requests and socket
   * results all run on that thread, so connection state changes on one thread.
   */
  Handler handler = new Handler();

  InputStream inputStream;
  OutputStream outputStream;
  ByteArrayBuffer readBuffer = null;
  ByteArrayBuffer writeBuffer = null;
  /**
   * Null while no connection is set up: connect creates it and closeConnection drops it, so
   * enqueueMessage accepts bytes only between those calls.
   */
  List<byte[]> pendingMessages = null;
  
  NetworkState networkState = NetworkState.INIT;
  
  /**
   * Set by disconnectExplicitly to stop reconnects and the delivery of received bytes. initSocket
   * clears it.
   */
  boolean explicitlyClosed = false;
  /**
   * Set when a delayed reconnect starts, so that the next CONNECTED state also raises the native
   * reconnect event.
   */
  boolean reconnectPending = false;
  
  SocketTransport () {
    reader = null;
    writer = null;
    socket = null;
    inputStream = null;
    outputStream = null;
    readBuffer = null;
    writeBuffer = null;
    pendingMessages = null;
    networkState = NetworkState.INIT;
    reconnectPending = false;
    reconnectDelay = kReconnectDefault;
    explicitlyClosed = false; 
  }
  
  /**
   * Every change is forwarded to native code. A CONNECTED reached after a scheduled reconnect also
   * queues the reconnect event, and clearing the flag keeps a later CONNECTED from repeating it.
   */
  private void setNetworkState(NetworkState newState) {
    logger.info("setState - {}", newState.getLabel());
    networkState = newState;
    queueStateChange(newState.getCode());
    
    // If we're re-connecting, notify queue
    if (newState == NetworkState.CONNECTED) {
      if (reconnectPending) {
        queueReconnectEvent();
      }
      reconnectPending = false;
    }
  }
  /**
   * Callable from any thread. The host, port and SSL flag are read back from the runnable's
   * firstString, data and extra on the handler thread, where initSocket resets the reconnect state
   * before connect runs.
   */
  public static void androidConnectSocket(final String host, final int port, final boolean useSsl) {
    final IGRunnable mRunnable = new IGRunnable (host, "", port, useSsl) {
      public void run() {
        logger.info("Posted androidConnectSocket");
        String host = firstString;
        int port = ((Integer)data).intValue();
        boolean useSsl = ((Boolean)extra).booleanValue();
        logger.debug("androidConnectSocket: address={}, port={}, ssl={}", host, port, useSsl);
        sharedManager().initSocket(host, port, useSsl);
        // If a reader still exists, connect logs and returns, so the host just stored is used only
        // on the next connection.
        sharedManager().connect();
      }
    };
    sharedManager().handler.post(mRunnable);
  }
  
  /**
   * Sets explicitlyClosed on the handler thread. This blocks scheduleReconnect and any delayed
   * reconnect that is already waiting.
   */
  public static void androidDisconnectExplicitSocket() {
    Runnable mRunnable = new Runnable() {
      @Override
      public void run() {
        logger.warn("Posting explicit disconnect");
        sharedManager().disconnectExplicitly();
      }
    };
    sharedManager().handler.post(mRunnable);
  }
  
  /**
   * The bytes are appended on the handler thread. If no connection exists at that point,
   * enqueueMessage logs and drops them.
   */
  public static void androidSendBytes(byte[] bytes) {
    ByteMessage message = new ByteMessage(bytes); 
    IGRunnable mRunnable = new IGRunnable ( "", "", message) {
      public void run() {
        logger.warn("Posted androidSendBytes");
        ByteMessage message = (ByteMessage)data;
        sharedManager().enqueueMessage(message.bytes);
      }
    };
    sharedManager().handler.post(mRunnable);    
  }
  
  /**
   * Any received data resets the backoff, so the next drop waits 0.1 × 1.5 = 0.15 s before
   * reconnecting.
   */
  private void onInputBytes(byte[] bytes, int len) {

    if (explicitlyClosed) {
      logger.debug("Not sending {} bytes because explicit close has been signaled", len);
      return;
    }
    
    if (len <=0 ) {
      logger.warn("Read zero (or less) bytes from input stream. len={}", len);
      return;
    }
    
    resetReconnectDelay();
    queueReceivedBytes(bytes, len);
  }
  
  /**
   * Closes the current connection, reports eTransportErr_reconnect and connects again after the
   * grown delay. Starting from 0.1 s the waits are 0.15, 0.225, 0.3375 s and so on, capped at 60
   * s.
   */
  private void scheduleReconnect() {
    if (explicitlyClosed)  {
      return;
    }
    closeConnection();
    queueErrorEvent(eTransportErr_reconnect);
    increaseReconnectDelay();
    logger.info("Reconnecting in {}s", Float.valueOf(reconnectDelay));
    long ms = (long)(reconnectDelay * 1000);
    // new Handler() binds to the current thread's looper. Because scheduleReconnect is reached
    // from onSocketState on the handler thread, the delayed connect also runs there.
    new Handler().postDelayed(new IGRunnable ("", "", null) {
      public void run() {
        logger.info("Reconnect starting");
        reconnectPending = true;
        // Checked again because an explicit disconnect may arrive during the delay.
        if (!explicitlyClosed) {
          connect();
        }
      }
    }, ms);
  }
  
  private void resetReconnectDelay() {
    if (reconnectDelay == kReconnectDefault) {
      return;
    }
    logger.info("Resetting reconnect time");
    reconnectDelay = kReconnectDefault;
  }

  /**
   * At the top the delay is clamped: for example, 48 s grows to 72 s and is cut to 60 s.
   */
  private void increaseReconnectDelay() {
    reconnectDelay *= kReconnectBackoffMult;
    if (reconnectDelay > kReconnectMax) {
      reconnectDelay = kReconnectMax;
    }
  }
  
  /**
   * Like the other queue methods, this runs the native callback through the surface view's
   * queueEvent rather than on the handler thread.
   */
  public void queueReconnectEvent() {
    eldorado activity = (eldorado) this.activity;
    activity.getGLSurfaceView().queueEvent(new IGRunnable (null) {
      public void run() {
        SocketTransport.onAndroidSocketReconnect();
      }
    });    
  }

  public void queueErrorEvent(final int error) {
    eldorado activity = (eldorado) this.activity;
    activity.getGLSurfaceView().queueEvent(new IGRunnable (error) {
      public void run() {
        int error = ((Integer)data).intValue();
        SocketTransport.onAndroidSocketError(error);
      }
    });    
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Runs on the handler thread for every reader and writer result. END_ENCOUNTERED and
   * ERROR_OCCURRED both reconnect, so a server closing the stream counts as a drop unless
   * disconnectExplicitly was called.
   */
  public void onSocketState(SocketState state, byte[] bytes, int len) {
    switch (state) {
      case OPEN_COMPLETED:
        setNetworkState(NetworkState.CONNECTED);
        break;
      case INPUT_HAS_BYTES:
        onInputBytes(bytes, len);
        break;
      case OUTPUT_HAS_SPACE:
        break;
      case END_ENCOUNTERED:
      case ERROR_OCCURRED:
        scheduleReconnect();
        break;
        
      default:
        logger.warn("Unexpected input stream state={}", state);
    }
  }

  /**
   * Implemented in native code and called only from runnables queued on the surface view.
   */
  static public native void onAndroidSocketChangeState(int code);
  static public native void onAndroidSocketError(int error);
  static public native void onAndroidSocketReconnect();
  static public native void onAndroidReceiveBytes(byte[] bytes, int len);
  
  private static SocketTransport singletonObject;

  /**
   * Synchronized so that concurrent first calls from different threads share one instance.
   */
  public static synchronized SocketTransport sharedManager() {
    if (singletonObject == null) {
      singletonObject = new SocketTransport();
    }
    return singletonObject;
  }

  public void initSocket(String host, int port, boolean useSsl) {
    String deviceModel = Build.PRODUCT;
    if (EldoradoApplication.IS_DEBUG() && 
        (deviceModel.equals("google_sdk")  || deviceModel.equals("sdk")) && 
        (host.equals("localhost"))) {
      host = "10.0.2.2";
      logger.info("SocketTranport.initSocket - found localhost on emulator.  Changing to 10.0.2.2");      
    }
    this.host = host;
    this.port = port;
    this.useSsl = useSsl;
    reconnectPending = false;
    reconnectDelay = kReconnectDefault;
    explicitlyClosed = false;
  }

  public void enqueueMessage(byte[]  bytes) {
    if (pendingMessages == null) {
      logger.error("Cannot send message.  No socket");
      return;
    }
    
    synchronized (pendingMessages) {
      pendingMessages.add(bytes);
    }
  }

  /**
   * The reader's array is passed on without copying. This is safe because the reader allocates a
   * new buffer after each post.
   */
  public void queueReceivedBytes(byte[] bytes, int len) {
    final SocketEvent event = new SocketEvent(SocketState.INPUT_HAS_BYTES, bytes, len);
    eldorado activity = (eldorado) this.activity;
    activity.getGLSurfaceView().queueEvent(new IGRunnable (event) {
      public void run() {
        SocketEvent event = (SocketEvent)data;
        SocketTransport.onAndroidReceiveBytes(event.bytes, event.length);
      }
    });    
  }
  
  public void queueStateChange(final int code) {
    eldorado activity = (eldorado) this.activity;
    activity.getGLSurfaceView().queueEvent(new IGRunnable (code) {
      public void run() {
        int code = ((Integer)data).intValue();
        SocketTransport.onAndroidSocketChangeState(code);
      }
    });    
  }

  public static final int kSocket_connectTimeout = 5 * 1000; // 5 seconds
  public static final int kSocket_bufferSize = 4 * 8 * 1024; // 32 k
  
  /**
   * Opens the socket and reads from it on its own thread. The running flag ties each posted result
   * to the connection that started this reader.
   */
  private class SocketReader extends Thread {
    private volatile boolean running = false;

    /**
     * Moves each result onto the handler thread, so onSocketState never runs on the reader thread.
     * A result that arrives after closeConnection stopped this reader is dropped.
     */
    private void postState(SocketState state, byte[] bytes, int len ) {
      final SocketEvent event = new SocketEvent (state, bytes, len);    
      IGRunnable runnable = new IGRunnable("", "", event) {
        public void run() {
          SocketEvent event = (SocketEvent)data;
          if (running) onSocketState(event.state, event.bytes, event.length);
        }        
      };
      
      handler.post(runnable);
    }
    
    /**
     * Returns whether the connect call succeeded. Any failure, including an AssertionError, is
     * logged and returns false.
     */
    private boolean openSocket() {
      boolean connected = false;
      try {
        SocketFactory socketFactory;
        logger.warn("opening socket");
        if (useSsl) {
          socketFactory = SSLSocketFactory.getDefault();
          socket = socketFactory.createSocket(); 
          // The handshake checks the certificate's name against host, which a raw SSL socket
          // does not do by itself.
          SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
          sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
          ((SSLSocket) socket).setSSLParameters(sslParameters);
        } else {
          socket = new Socket();
        }
        logger.warn("connectSocket server={} port={}", host, port);
        
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);        
        // Blocks the reader thread for up to kSocket_connectTimeout, which is 5 s.
        socket.connect(socketAddress, kSocket_connectTimeout);
        connected = socket.isConnected();
      } catch (IOException e) {
        logger.warn("connectSocket IOException. e={}", e.toString());
      } catch (Exception e) {
        logger.warn("connectSocket Exception. e={}", e.toString());
      } catch (AssertionError e) {
        logger.warn("connectSocket AssertionError e={}", e.toString());
      }
      
      // A stopped reader leaves the field alone: it may already hold the next connection's socket.
      if (!connected && running) {
        socket = null;
      }
      return connected;
    }
    
    /**
     * The blocking read is not interrupted here. Clearing running drops this reader's results that
     * reach the handler thread afterwards, such as the error its closed stream raises.
     */
    public synchronized void stopReading() {
      logger.warn("Stopping socket reader");
      reader = null;
      running = false;
    }
    
    public void run() {
      running = true;  
      boolean postError = true;

      try {
        logger.warn("Starting socket reader");

        if (openSocket()) {
          inputStream = socket.getInputStream();
          outputStream = socket.getOutputStream();
          postState(SocketState.OPEN_COMPLETED, null, 0);
          Thread.sleep(10);
          byte[] buffer = new byte[kSocket_bufferSize];
          
          while (true) {
            // Blocks until data arrives, the stream ends (-1) or an exception is thrown. When
            // closeConnection closes the socket, this call ends with an exception.
            int n = inputStream.read(buffer, 0, buffer.length);
            if (n == -1) {
              break;
            }
            postState(SocketState.INPUT_HAS_BYTES, buffer, n);
            // A fresh buffer per chunk, because the posted event still holds the old one until
            // native code reads it.
            buffer = new byte[kSocket_bufferSize];
          }
          
          postState(SocketState.END_ENCOUNTERED, null, 0);
        } else {
          logger.warn("Socket connection did not open");
          postState(SocketState.ERROR_OCCURRED, null, 0);
        }
        // Reached after a normal end or a failed open, both of which were already posted, so no
        // extra error follows.
        postError = false;
      } catch (Exception e) {
        logger.warn("Exception reading from socket. e={}", e.toString());
      }
      
      if (running && postError) {
        handler.post(new Runnable () {
          public void run() {
            // Checked again on the handler thread: a close that stopped this reader after the
            // post has already handled the failure.
            if (!running) return;
            logger.trace("Posting write error. state={}", SocketState.ERROR_OCCURRED);
            onSocketState(SocketState.ERROR_OCCURRED, null, 0);
          }
        });
      }
    }
  }

  /**
   * Polls pendingMessages about every 100 ms and writes the messages in order. Each one is removed
   * only after its write returns.
   */
  private class SocketWriter extends Thread {
    private volatile boolean running = true;
    
    public synchronized void stopWriting() {
      writer = null;
      running = false;
    }
    
    public void run() {
      boolean postedError = true;
      
      try {
        while (running) {
          // outputStream stays null until the reader opens the socket, so messages queued while
          // connecting wait here.
          if ((outputStream != null) && (pendingMessages.size() > 0)) {
            byte[] bytes = pendingMessages.get(0);
            outputStream.write(bytes);
            synchronized (pendingMessages) {
              pendingMessages.remove(0);
            }          
          }
          
          if ((pendingMessages.size() == 0) && (running)) {
            Thread.sleep(100);
          }
        }
        
        // Reached only when stopWriting ends the loop, so a stopped writer posts no error.
        postedError = false;
      } catch (Exception e) {
        logger.warn("SocketWriter: e={}", e.toString());
      }
      
      if (running && postedError) {
        handler.post(new Runnable () {
          public void run() {
            if (running) onSocketState(SocketState.ERROR_OCCURRED, null, 0);
          }
        });
      }
    }
}  
  /**
   * Each connection gets a new message list. Bytes still queued when the previous connection
   * closed were dropped along with its list.
   */
  public void connect() {
    logger.info("SocketTransport.connect()");
    if (reader != null) {
      logger.error("Attempting to connect with an existing socket");
      return;
    }
    // The writer starts at once and idles until the reader sets outputStream.
    writeBuffer = new ByteArrayBuffer(1024);
    readBuffer = new ByteArrayBuffer(1024);
    pendingMessages = Collections.synchronizedList(new ArrayList<byte[]>());
    
    setNetworkState(NetworkState.CONNECTING);
    reader = new SocketReader();
    reader.start();
    writer = new SocketWriter();
    writer.start();
  }

  public void disconnectExplicitly() {
    logger.info("Explicitly disconnecting socket");
    explicitlyClosed = true;
    closeConnection();
  }
  
  /**
   * Refuses cloning, so no copy of the shared instance can be made this way.
   */
  @Override
  public Object clone() throws
      CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
  
  /**
   * Closing the streams and socket first makes the reader's blocking read fail. Stopping both
   * threads clears their running flags, so the error posts that failure causes are ignored. Then
   * every per-connection field is dropped, and DISCONNECTED is reported even if nothing was open.
   */
  public void closeConnection() {
    
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (Exception e) {
      logger.warn("Exception closing input stream. e={}", e.toString());
    }

    try {
      if (outputStream != null) {
        outputStream.close();
      }
    } catch (Exception e) {
      logger.warn("Exception closing input stream. e={}", e.toString());
    }

    try {
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {
      logger.info("Exception closing socket. e={}", e.toString());
    }
    
    // The catch also covers a reader or writer that is already null, as after an earlier close.
    try {
      writer.stopWriting();
      reader.stopReading();
    } catch (Exception e) {
      logger.info("Exception stopping socket threads. e={}", e.toString());
    }
    
    inputStream = null;
    outputStream = null;
    socket = null;

    reader = null;
    writer = null;
    writeBuffer = null;
    readBuffer = null;
    pendingMessages = null;

    setNetworkState(NetworkState.DISCONNECTED);
  }
  
/**
 * Delays in seconds; scheduleReconnect converts them to milliseconds.
 */
public static final float kReconnectDefault = 0.1f;
public static final float kReconnectMax = 60.0f;
public static final float kReconnectBackoffMult = 1.5f;

float reconnectDelay = kReconnectDefault;
}
