/*
 * Stand-in for the game's native engine (C++ and Lua, reached through JNI), for runs under
 * Robolectric: shadows of the native methods of JNIUtils, HttpManager, SocketTransport and
 * StoreHelper, registered in src/test/resources/robolectric.properties. It keeps the engine's
 * defaults, debug keys and Lua constants, answers the build type and the game server's address
 * (the setting "engine.server", pointing at this machine), says the device is not compromised,
 * and keeps every call it receives in order, printing each.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellenix.eldorado.HttpManager;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.SocketTransport;
import com.tellenix.eldorado.StoreHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine {
  /** One call the engine received: its name, the thread it came on, and its arguments. */
  public static final class Call {
    public final String name;
    public final String thread;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.thread = Thread.currentThread().getName();
      this.args = args;
    }

    public String arg(int i) {
      Object value = args[i];
      return value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value);
    }

    @Override
    public String toString() {
      List<String> shown = new ArrayList<String>();
      for (int i = 0; i < args.length; i++) {
        shown.add(args[i] instanceof String[] ? Arrays.toString((String[]) args[i]) : arg(i));
      }
      return name + shown + " on " + thread;
    }
  }

  public static final List<Call> calls = new CopyOnWriteArrayList<Call>();
  public static final Map<String, String> defaults = new ConcurrentHashMap<String, String>();
  public static final Map<String, String> debugKeys = new ConcurrentHashMap<String, String>();
  public static final Map<String, String> luaConstants = new ConcurrentHashMap<String, String>();
  public static volatile String buildType;
  public static volatile String server;
  public static volatile int logLevel;

  static {
    reset();
  }

  /** Forgets every call and value, as a fresh start of the engine. */
  public static void reset() {
    calls.clear();
    defaults.clear();
    debugKeys.clear();
    luaConstants.clear();
    buildType = "RELEASE";
    server = System.getProperty("engine.server", "http://127.0.0.1:8080");
    logLevel = 0;
  }

  static void record(String name, Object... args) {
    Call call = new Call(name, args);
    calls.add(call);
    System.out.println("[engine] " + call);
  }

  /** The calls received so far under this name. */
  public static List<Call> calls(String name) {
    List<Call> found = new ArrayList<Call>();
    for (Call call : calls) {
      if (call.name.equals(name)) {
        found.add(call);
      }
    }
    return found;
  }

  /**
   * Waits, running the main looper, until count calls of this name have come; returns them.
   * Throws AssertionError after the timeout.
   */
  public static List<Call> await(String name, int count, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Call> found = calls(name);
      if (found.size() >= count) {
        return found;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("engine got " + found.size() + " of " + count + " " + name + " calls: " + calls);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits for the first call of this name. */
  public static Call await(String name) {
    return await(name, 1, 10000).get(0);
  }

  @Implements(value = JNIUtils.class, isInAndroidSdk = false)
  public static class Jni {
    @Implementation
    protected static void callLuaHandlerNative(String s, String p) {
      record("callLuaHandlerNative", s, p);
    }

    @Implementation
    protected static void callLuaHandlerNativeSynchronous(String s) {
      record("callLuaHandlerNativeSynchronous", s);
    }

    @Implementation
    protected static String debugGetDebugKey(String key) {
      record("debugGetDebugKey", key);
      String value = debugKeys.get(key);
      return value == null ? "" : value;
    }

    @Implementation
    protected static String defaultsGetStringForKey(String key, String defaultValue) {
      record("defaultsGetStringForKey", key, defaultValue);
      String value = defaults.get(key);
      return value == null ? defaultValue : value;
    }

    @Implementation
    protected static void defaultsSetDebugKey(String key, String value) {
      record("defaultsSetDebugKey", key, value);
      debugKeys.put(key, value);
    }

    @Implementation
    protected static void defaultsSetStringForKey(String key, String value) {
      record("defaultsSetStringForKey", key, value);
      defaults.put(key, value);
    }

    @Implementation
    protected static void directorPurgeCachedData() {
      record("directorPurgeCachedData");
    }

    @Implementation
    protected static String getAppConstFacebookAppID() {
      record("getAppConstFacebookAppID");
      return "100000000000000";
    }

    @Implementation
    protected static String getAppConstHTTPServerAddress() {
      record("getAppConstHTTPServerAddress");
      return server;
    }

    @Implementation
    protected static int getLogLevel() {
      record("getLogLevel");
      return logLevel;
    }

    @Implementation
    protected static String getLuaConstantValueForKey(String key) {
      record("getLuaConstantValueForKey", key);
      String value = luaConstants.get(key);
      return value == null ? "" : value;
    }

    @Implementation
    protected static String getNativeBuildType() {
      record("getNativeBuildType");
      return buildType;
    }

    @Implementation
    protected static boolean isCompromised() {
      record("isCompromised");
      return false;
    }

    @Implementation
    protected static void logSplunkNative(String type, String eventData, String module) {
      record("logSplunkNative", type, eventData, module);
    }

    @Implementation
    protected static void logSplunkStringDictNative(String dictionaryString) {
      record("logSplunkStringDictNative", dictionaryString);
    }

    @Implementation
    protected static void onPostNotification(String notificationName, String data) {
      record("onPostNotification", notificationName, data);
    }

    @Implementation
    protected static void pauseDirector() {
      record("pauseDirector");
    }

    @Implementation
    protected static void resumeDirector() {
      record("resumeDirector");
    }

    @Implementation
    protected static void sendCallLuaHandlerWithString(int handler, String inputString) {
      record("sendCallLuaHandlerWithString", handler, inputString);
    }

    @Implementation
    protected static void setLogLevel(int level) {
      record("setLogLevel", level);
      logLevel = level;
    }
  }

  @Implements(value = HttpManager.class, isInAndroidSdk = false)
  public static class Http {
    @Implementation
    protected static void onHttpComplete(int requestId, int errorCode, int statusCode, int contentLength, String body, String[] headers) {
      record("onHttpComplete", requestId, errorCode, statusCode, contentLength, body, headers);
    }
  }

  @Implements(value = SocketTransport.class, isInAndroidSdk = false)
  public static class Socket {
    @Implementation
    protected static void onAndroidSocketChangeState(int code) {
      record("onAndroidSocketChangeState", code);
    }

    @Implementation
    protected static void onAndroidSocketError(int error) {
      record("onAndroidSocketError", error);
    }

    @Implementation
    protected static void onAndroidSocketReconnect() {
      record("onAndroidSocketReconnect");
    }

    @Implementation
    protected static void onAndroidReceiveBytes(byte[] bytes, int len) {
      record("onAndroidReceiveBytes", java.util.Arrays.copyOf(bytes, len), len);
    }
  }

  @Implements(value = StoreHelper.class, isInAndroidSdk = false)
  public static class Store {
    @Implementation
    protected static void sendAndroidGetStoreInventoryComplete(int handler, String response) {
      record("sendAndroidGetStoreInventoryComplete", handler, response);
    }
  }
}
