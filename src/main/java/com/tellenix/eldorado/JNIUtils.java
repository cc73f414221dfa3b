/*
 * Static bridge between native game code and the Android platform. Java-side helpers supply device
 * identifiers, app version strings, hashes, file downloads, sharing and the backend address, and
 * native declarations carry calls and events back into native code. Any helper that needs a
 * Context reads the Activity held by the lazily created shared instance, so setActivity must run
 * before those helpers are used; many of them log failures and return a fixed fallback such as an
 * empty string. Calls into native code that must run on the rendering thread are wrapped in
 * IGRunnable tasks and queued on the activity's GL surface view, while the direct wrappers log an
 * UnsatisfiedLinkError instead of throwing it.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tellenix.eldorado.notifications.LocalNotificationManager;
import com.tellenix.eldorado.notifications.RegistrationService;
import com.tellenix.eldorado.platform.ApplicationBootstrap;
import com.tellenix.partner.PartnerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.a.a.a_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNIUtils {

    private static final Logger      logger          = LoggerFactory.getLogger(JNIUtils.class);

    /**
     * Created on first call to sharedManager and never cleared, so the Activity stored in it lasts
     * for the life of the process.
     */
    private static JNIUtils singletonObject;
    /**
     * Package-private and read directly by androidIsPushEnabled and requestPermissionsIfMissing;
     * stays null until setActivity is called.
     */
    Activity                      activity;

    public static void androidDebugString(String debugMessage) {
        logger.info(debugMessage);
    }

    /**
     * Returns the secure ANDROID_ID setting, or "" when the setting is null or any exception
     * occurs, including a null Activity, which fails at getContentResolver and is caught here.
     */
    public static String androidGetAndroidID() {
        Activity activity = JNIUtils.sharedManager().getActivity();
        String androidID = "";
        try {
            androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null) {
                androidID = "";
            }
        } catch (Exception e) {
            logger.warn("Error getting androidID. e={}", e.toString());
        }
        return androidID;
    }

    /**
     * Reads the crash text stored under "eldorado.crash" and clears it before building the report,
     * so each stored crash is returned once; with nothing stored the result is "". The values are
     * inserted as they are, with no URL encoding.
     */
    public static String androidGetCrashInformationAndClear() {
        String crashInformationString = DefaultsManager.getAppString("eldorado.crash", "");
        String unformattedURLString = "";

        if (!TextUtils.isEmpty(crashInformationString)) {
            DefaultsManager.setAppString("eldorado.crash", "");

            unformattedURLString = String.format("reason=%s&android_id=%s&app_version=%s&model=%s&os_version=%s&odin=%s", crashInformationString,
                    androidGetAndroidID(), getAppVersionString(), androidGetDeviceModel(), getOSVersion(), androidGetODIN1());
        }

        return unformattedURLString;
    }

    /**
     * Build fields are read directly, so the "UNKNOWN" default is kept only if the format call
     * throws.
     */
    public static String androidGetDeviceModel() {
        String deviceModel = "UNKNOWN";
        try {
            deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        } catch (Exception e) {
            logger.trace("Error getting device model: e={}", e);
        }
        return deviceModel;
    }

    /**
     * Reads the file in 1024-byte chunks so large files are never loaded whole. A missing file
     * gives "", and a digest or read failure also leaves the builder empty, so the caller gets ""
     * rather than a partial hash.
     */
    public static String androidGetFileMd5(String fullPathToFile) {
        String md5String = "";
        File file = new File(fullPathToFile);
        if (file.exists()) {
            StringBuilder md5Hash = new StringBuilder();
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] dataBytes = new byte[1024];
                int nread = 0;

                try (FileInputStream fis = new FileInputStream(fullPathToFile)) {
                    while ((nread = fis.read(dataBytes)) != -1) {
                        digest.update(dataBytes, 0, nread);
                    }
                }

                byte[] mdbytes = digest.digest();

                // two zero-padded hex digits per byte
                for (int i = 0; i < mdbytes.length; i++) {
                    // Adding 0x100 forces three hex digits so substring(1) keeps two with a
                    // leading zero: byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
                    md5Hash.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
                }
            } catch (NoSuchAlgorithmException e) {
                logger.warn("androidGetFileMd5 NSAE e={}", e.toString());
            } catch (IOException e) {
                logger.warn("androidGetFileMd5 IOException e={}", e.toString());
            }

            md5String = md5Hash.toString();

            logger.trace("file={} MD5={}", fullPathToFile, md5String);
        }
        return md5String;
    }

    /**
     * Only SecurityException is caught, so a null Activity or a missing telephony service throws
     * to the caller; a null device id becomes "".
     */
    public static String androidGetIMEI() {
        Activity activity = JNIUtils.sharedManager().getActivity();

        String imeiString = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            imeiString = telephonyManager.getDeviceId();
            if (imeiString == null) {
                imeiString = "";
            }

        } catch (SecurityException e) {
            logger.error("Error getting IMEI");
        }
        return imeiString;
    }

    public static String androidGetLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns "" unless the store check in EldoradoApplication is true; even then the activity
     * must be set, otherwise "" is returned and an error is logged. The identifier itself comes
     * from a_2.a.
     */
    public static String androidGetODIN1() {
        String odinString = "";
        if (!EldoradoApplication.USES_AMAZON_STORE()) {

            logger.warn("Cannot use ODIN for GooglePlay");
        } else {
            Activity activity = JNIUtils.sharedManager().getActivity();
            if (activity != null) {
                odinString = a_2.a(activity);
            } else {
                logger.error("Error androidGetODIN1: Context not ready");
            }
        }
        return odinString;
    }

    /**
     * An empty identifier is returned unhashed, so callers get "" instead of the digest of an
     * empty string.
     */
    public static String androidGetODINMD5() {
        String uniqueIdString = androidGetODIN1();
        if (!TextUtils.isEmpty(uniqueIdString)) {
            uniqueIdString = getMD5HashString(uniqueIdString);
        }
        return uniqueIdString;
    }

    public static void androidInitPartnerManager(String partner) {
        PartnerManager.getInstance().init(partner);
    }

    public static boolean androidIsPushEnabled() {
        Activity activity = JNIUtils.sharedManager().activity;
        return RegistrationService.canReceivePushes(activity);
    }

    /**
     * Sends the whole task to the background rather than finishing the Activity, so the app keeps
     * its state when reopened.
     */
    public static void androidKeycodeBackPressConfirmed() {
        Activity activity = JNIUtils.sharedManager().getActivity();
        activity.moveTaskToBack(true);
    }

    /**
     * Any failure, including a missing Activity, is logged at trace level and swallowed, so the
     * caller cannot tell whether the reset happened.
     */
    public static void androidResetDeviceHash() {
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            DeviceUUIDFactory deviceUUIDFactory = new DeviceUUIDFactory(activity);
            deviceUUIDFactory.resetDeviceUuid(activity);
        } catch (Exception e) {
            logger.trace("Error in androidResetDeviceHash. e={}", e);
        }
    }

    public static void androidSetLocalNotifications(String localNotifications) {
        LocalNotificationManager.INSTANCE.setLocalNotifications(localNotifications);
    }

    /**
     * Copies the screenshot to a fixed folder on external storage, then opens the system chooser
     * to send it with the text, subject and title. A luaHandler of 0 means no callback is wanted
     * on failure.
     */
    public static void androidShare(String screenshotPNGFullPath, String message, String emailSubject, String imagePickerTitle, String assetTitle, int luaHandler) {
        logger.info("androidShare('{}', '{}', '{}', '{}' '{}')", new Object[] { screenshotPNGFullPath, message, emailSubject, imagePickerTitle, assetTitle });
        final String imageSubfolderName = "FreshDeckPoker";
        final String imageFilename = "FreshDeckPokerScreenshot.png";

        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imageSubfolderName + "/");

        // The mkdirs result is not checked; if the folder cannot be made, opening the output
        // stream fails and the catch below handles it.
        directory.mkdirs();

        File imageFile = new File(directory, imageFilename);

        try (FileInputStream inputStream = new FileInputStream(new File(screenshotPNGFullPath));
             FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            // Copies the whole source file in one channel transfer from position 0; both streams
            // are closed by the try-with-resources.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage());
            // After a failed copy the Lua side gets the error string when a handler was given, and
            // the chooser is never shown.
            if (luaHandler != 0) {
                callLuaHandlerWithString(luaHandler, "error_failed_to_write_image");
            }
            return;
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        share.putExtra("android.intent.extra.TITLE", imagePickerTitle);
        share.putExtra("luaHandler", luaHandler);
        // A file Uri pointing at the copy made above, not at the original screenshot path.
        share.putExtra("android.intent.extra.STREAM", Uri.fromFile(imageFile));
        share.setType("image/png");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // The chooser is titled with assetTitle; imagePickerTitle travels only as an extra on the
        // wrapped intent.
        sharedManager().getActivity().startActivity(Intent.createChooser(share, assetTitle));
    }

    public static void androidShowPartner(String partnerId, String subaffStringID, int showOption) {
        logger.warn("Method androidShowPartner is deprecated and removed from PartnerManager");
        return;
    }

    public static void androidShowPartnerManager(String partnerId, String subaffStringID, int showOption) {
        PartnerManager.getInstance().show(partnerId, subaffStringID, showOption);
    }

    public static void androidTrackAchievement(String achievementID) {
        ApplicationBootstrap.trackAchievement(achievementID);
    }

    /**
     * The width is two hex digits per input byte, so leading zeros survive: a 20-byte SHA-1 digest
     * gives the format "%040x" and always 40 characters.
     */
    private static String bin2hex(byte[] input) {
        return String.format("%0" + (input.length * 2) + "x", new BigInteger(1, input));
    }

    public static void callLuaHandleCommand(String handleCommandString) {
        callLuaHandleCommand(handleCommandString, "");
    }

    /**
     * Queues the native call on the GL rendering thread instead of running it on the caller's
     * thread; the Activity must be an eldorado, otherwise the cast throws.
     */
    public static void callLuaHandleCommand(String handleCommandString, String message) {
        IGRunnable task = new IGRunnable(handleCommandString, message, null) {
            @Override
            public void run() {
                String handleCommandString = this.firstString;
                String parameter = this.secondString;
                JNIUtils.callLuaHandlerNative(handleCommandString, parameter);
            }
        };

        eldorado activity = (eldorado) JNIUtils.sharedManager().getActivity();
        activity.getGLSurfaceView().queueEvent(task);
    }

    public static void callLuaHandlerWithString(int callbackHandler, String inputString) {
        // The handler id is boxed into the task's data field and unboxed inside run on the GL
        // thread.
        IGRunnable task = new IGRunnable(inputString, "", callbackHandler, null) {
            @Override
            public void run() {
                int handler = ((Integer) this.data).intValue();
                String message = this.firstString;
                JNIUtils.sendCallLuaHandlerWithString(handler, message);
            }
        };

        eldorado activity = (eldorado) JNIUtils.sharedManager().getActivity();
        activity.getGLSurfaceView().queueEvent(task);
    }

    /**
     * Downloads the whole body into memory and then writes it to fullPathName, replacing any
     * existing file. Returns false on any IOException, a short read or a file that cannot be
     * created; true otherwise.
     */
    public static boolean downloadContentsFrom(String urlString, String fullPathName) {
        boolean retval = true;

        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            String contentType = connection.getContentType();
            int fileLength = connection.getContentLength();
            // The buffer is sized from the declared length, so text responses and responses with
            // no Content-Length (-1) are refused. A response with no Content-Type is not text.
            if ((contentType != null && contentType.startsWith("text/")) || fileLength == -1) {
                throw new IOException("this is not a binary file");
            }

            InputStream raw = connection.getInputStream();
            InputStream in = new BufferedInputStream(raw);
            // The buffer is exactly the declared length, so a body longer than Content-Length is
            // cut off after that many bytes.
            byte[] data = new byte[fileLength];
            int bytesRead = 0;
            int offset = 0;
            try {
                // A single read may return fewer bytes than asked for, so reading repeats until
                // the buffer is full or the stream ends (-1).
                while (offset < fileLength) {
                    bytesRead = in.read(data, offset, data.length - offset);
                    if (bytesRead == -1) {
                        break;
                    }
                    offset += bytesRead;
                }
            } finally {
                in.close();
            }
            // Ending early leaves offset short, e.g. 800 of 1000 bytes, which is turned into an
            // IOException so the method returns false.
            if (offset != fileLength) {
                throw new IOException("Only read" + offset + "bytes; Expected" + fileLength + "bytes");
            }

            File writeDownloadedFile = new File(fullPathName);

            // File.delete only removes an empty directory; if a non-empty one remains, opening the
            // output stream below throws and the method returns false.
            if (writeDownloadedFile.exists() && writeDownloadedFile.isDirectory()) {
                writeDownloadedFile.delete();
            }

            if (!writeDownloadedFile.exists()) {
                writeDownloadedFile.getParentFile().mkdirs();
                if (writeDownloadedFile.createNewFile()) {
                    logger.debug("Success creating file {}", fullPathName);
                } else {
                    logger.warn("Error creating file at {}", fullPathName);
                    return false;
                }
            }

            // FileOutputStream truncates an existing file, so a previously downloaded copy is
            // fully overwritten.
            try (FileOutputStream stream = new FileOutputStream(writeDownloadedFile)) {
                stream.write(data);
                stream.flush();
            }

        } catch (IOException e) {
            logger.debug("Exception downloading url={} e={}", urlString, e.toString());
            retval = false;
        }

        return retval;
    }

    /**
     * Returns the launcher label of this package, or "unknown" when the package cannot be found.
     */
    public static String getAppName() {
        String appName = "unknown";
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.info("Could not get app name. e={}", e.toString());
        }

        return appName;
    }

    /**
     * Returns the integer versionCode as text, or "0" on any failure including a missing Activity.
     */
    public static String getAppVersionCodeString() {
        String applicationVersionCodeInfo = "0";
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            applicationVersionCodeInfo = Integer.toString(versionCode);
        } catch (Exception e) {
            logger.trace("Error getting app version code: e={}", e);
        }
        return applicationVersionCodeInfo;
    }

    public static String getAppVersionNameString() {
        String applicationVersionString = "0.0";
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            applicationVersionString = String.format("%s", packageInfo.versionName);
        } catch (Exception e) {
            logger.trace("Error getting app version name string info: {}", e);
        }
        return applicationVersionString;
    }

    public static String getAppVersionString() {
        Activity activity = JNIUtils.sharedManager().getActivity();
        return getAppVersionString(activity);
    }

    public static String getAppVersionString(Context context) {
        String applicationVersionString = "0.0.0.0 (00000)";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersionString = String.format(Locale.ENGLISH, "%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (Exception e) {
            logger.warn("Error getting app version info: {}", e);
        }
        return applicationVersionString;
    }

    /**
     * Takes the server from native constants, falling back to a built-in host when the native
     * library is not linked. In debug builds the "httpserver" debug key replaces that value, and
     * the "disablehttps" key set to "yes" switches the prefix to http.
     */
    public static String getBaseHttpServerAddress() {
        String server;
        try {
            server = getAppConstHTTPServerAddress();
        } catch (UnsatisfiedLinkError e) {
            String DEFAULT_PRODUCTION_SERVER = "backend.example";
            logger.debug("Could not call JNI method. Falling back to server={} e={}", DEFAULT_PRODUCTION_SERVER, e.toString());
            server = DEFAULT_PRODUCTION_SERVER;
        }

        String HTTPS_PREFIX = "https://";
        String prefix = HTTPS_PREFIX;

        if (EldoradoApplication.IS_DEBUG()) {
            String disableHTTPSCommand = "disablehttps";
            String disableHTTPSDebugFlag = debugGetDebugKey(disableHTTPSCommand);

            String HTTP_PREFIX = "http://";

            if (disableHTTPSDebugFlag.equals("yes")) {
                prefix = HTTP_PREFIX;
            }

            String factoryOverrideCommand = "httpserver";

            String factoryOverrideServer = debugGetDebugKey(factoryOverrideCommand);
            server = factoryOverrideServer;
        }

        if (!server.startsWith("http")) {
            server = prefix + server;
        }

        return server;
    }

    /**
     * Plain concatenation, so the route must begin with a slash when the server string does not
     * end with one.
     */
    public static String getBaseRequestURL(String route) {
        return getBaseHttpServerAddress() + route;
    }

    /**
     * Returns the UUID as text, or "" when the Activity is missing or the factory fails.
     */
    public static String getDeviceID() {
        String deviceID = "";
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            DeviceUUIDFactory deviceUUIDFactory = new DeviceUUIDFactory(activity);
            UUID deviceUUID = deviceUUIDFactory.getDeviceUuid();
            deviceID = deviceUUID.toString();
        } catch (Exception e) {
            logger.trace("Error in getDeviceID. e={}", e);
        }
        return deviceID;
    }

    /**
     * Reads metrics from the default display; a null Activity throws here because nothing is
     * caught.
     */
    public static float getDisplayDensity() {
        Activity activity = JNIUtils.sharedManager().getActivity();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        float density = displayMetrics.density;

        return density;
    }

    /**
     * Returns the placeholder string unchanged when MD5 is unavailable. The input is encoded with
     * the platform default charset.
     */
    public static String getMD5HashString(String inputString) {
        String md5HashString = "xxxxxxxxxxx";
        MessageDigest md5Digest = null;
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

        }
        if (md5Digest != null) {
            md5Digest.update(inputString.getBytes());
            BigInteger md5Integer = new BigInteger(1, md5Digest.digest());
            md5HashString = md5Integer.toString(16);
        }
        return md5HashString;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSHA1HashString(String inputString) {
        String sha1HashString = "xxxxxxxxxxx";
        MessageDigest sha1Digest = null;
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {

        }
        if (sha1Digest != null) {
            // Resets the freshly created digest before hashing the UTF bytes of the input; the
            // result is the fixed-width hex from bin2hex.
            sha1Digest.reset();
            byte[] byteArray = sha1Digest.digest(inputString.getBytes());
            sha1HashString = bin2hex(byteArray);
        }
        return sha1HashString;
    }

    public static String getSHA256HashString(String inputString) {
        String sha2HashString = "xxxxxxxxxxx";

        MessageDigest sha2Digest = null;
        try {
            sha2Digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            logger.trace("Error in getSHA256HashString. e={}", exception);
        }

        if (sha2Digest != null) {
            sha2Digest.reset();
            byte[] byteArray = sha2Digest.digest(inputString.getBytes());
            sha2HashString = bin2hex(byteArray);
        }

        return sha2HashString;
    }

    /**
     * Returns the cache directory with a trailing slash so callers can append file names directly,
     * or "" if the provider throws.
     */
    public static String getTemporaryPath() {
        String retval = "";
        try {
            retval = CacheDirectoryProvider.INSTANCE.getCacheDir().toString() + "/";
        } catch (Exception e) {
            logger.warn("Exception getting cache dir: e={}", e.toString());
        }
        return retval;
    }

    /**
     * Returns the Wi-Fi MAC in upper case, or "" when the Activity, service or connection info is
     * missing, when the address is empty, or on any exception.
     */
    public static String getWIFIMacAddress() {
        String macAddress = "";
        try {
            Activity activity = JNIUtils.sharedManager().getActivity();
            if (activity != null) {
                WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null) {
                        macAddress = info.getMacAddress();
                        if (macAddress != null && macAddress.length() > 0) {
                            macAddress = macAddress.toUpperCase(Locale.US);
                        } else {
                            macAddress = "";
                        }
                    }
                }
            } else {
                logger.error("Error getting MAC address: Context not ready");
            }
        } catch (Exception e) {
            logger.warn("Error getting MAC address. e={}", e.getMessage());
        }

        return macAddress;
    }

    public static boolean isGdprConsentRequired() {
        boolean result = ApplicationBootstrap.isGdprConsentRequired();
        return result;
    }

    /**
     * The store check in EldoradoApplication forces true. Otherwise the screen size bits are
     * compared with SCREENLAYOUT_SIZE_LARGE, so LARGE (3) and XLARGE (4) count as tablets while
     * NORMAL (2) does not; any exception gives false.
     */
    public static boolean isTablet() {
        if (EldoradoApplication.USES_AMAZON_STORE()) {
            return true;
        } else {
            try {
                Activity activity = JNIUtils.sharedManager().getActivity();
                int normalBit = Configuration.SCREENLAYOUT_SIZE_LARGE;

                int layoutSizeBits = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                if (layoutSizeBits >= normalBit) {
                    return true;
                }

            } catch (Exception e) {
                logger.warn("Exception in isTablet: {}", e.toString());
            }
        }

        return false;
    }

    /**
     * Forwards an event to the native logger and only logs when the native library is not linked,
     * so callers never see UnsatisfiedLinkError.
     */
    public static void logSplunk(String type, String eventData, String module) {
        try {
            logSplunkNative(type, eventData, module);
        } catch (UnsatisfiedLinkError e) {
            logger.warn("Could not call JNI method. e={}", e.toString());
        }
    }

    public static void logSplunkStringDict(String dictionaryString) {
        try {
            logSplunkStringDictNative(dictionaryString);
        } catch (UnsatisfiedLinkError e) {
            logger.warn("Could not call JNI method. e={}", e.toString());
        }
    }

    /**
     * Delivers the notification name and data to native code on the GL rendering thread, in queue
     * order with the other queued tasks.
     */
    public static void postNotification(String notificationName, String data) {
        IGRunnable task = new IGRunnable(notificationName, data, null, null) {
            @Override
            public void run() {
                String notificationName = this.firstString;
                String notificationData = this.secondString;

                onPostNotification(notificationName, notificationData);
            }
        };

        eldorado activity = (eldorado) JNIUtils.sharedManager().getActivity();
        activity.getGLSurfaceView().queueEvent(task);
    }

    /**
     * The UnsatisfiedLinkError is caught inside the task because the native call runs later on the
     * GL thread, where the caller could not catch it.
     */
    public static void purgeCachedData() {
        logger.warn("Purging Cached Data");

        IGRunnable task = new IGRunnable() {
            @Override
            public void run() {
                try {
                    JNIUtils.directorPurgeCachedData();
                } catch (UnsatisfiedLinkError e) {
                    logger.warn("Could not call JNI method. e={}", e.toString());
                }

            }
        };

        eldorado activity = (eldorado) JNIUtils.sharedManager().getActivity();
        activity.getGLSurfaceView().queueEvent(task);
    }

    /**
     * Reads the field directly and casts to eldorado; a null or different Activity throws.
     */
    public static void requestPermissionsIfMissing() {
        eldorado activity = (eldorado) JNIUtils.sharedManager().activity;
        activity.requestPermissionsIfMissing();
    }

    public static void setGdprConsentWasReceived() {
        ApplicationBootstrap.setGdprConsentWasReceived();
    }

    /**
     * Synchronized so two threads calling at the same time cannot create two instances.
     */
    public static synchronized JNIUtils sharedManager() {
        if (singletonObject == null) {
            singletonObject = new JNIUtils();
        }

        return singletonObject;
    }

    public static int shouldPromptGdprConsent() {
        int retVal = ApplicationBootstrap.shouldPromptGdprConsent();
        return retVal;
    }

    /**
     * Posts to the UI thread because the dialog must be shown from there, whatever thread calls
     * this.
     */
    public static void showAppRatingDialog() {
        Activity activity = JNIUtils.sharedManager().getActivity();

        activity.runOnUiThread(new IGRunnable() {
            @Override
            public void run() {
                Appirater.sharedManager().showDialog();
            }
        });
    }

    public static native void callLuaHandlerNative(String s, String p);

    private static native void callLuaHandlerNativeSynchronous(String s);

    /**
     * Unlike callLuaHandleCommand, this runs the native call immediately on the calling thread and
     * does not queue it.
     */
    public static void callLuaHandlerSynchronous(String message) {
        try {
            callLuaHandlerNativeSynchronous(message);
        } catch (UnsatisfiedLinkError e) {
            logger.warn("Could not call JNI method. e={}", e.toString());
        }

    }

    /**
     * Native methods are resolved from the loaded library; calling one before it is loaded throws
     * UnsatisfiedLinkError, which only the wrapper methods above catch.
     */
    public static native String debugGetDebugKey(String keyString);

    public static native String defaultsGetStringForKey(String key, String default_value);

    public static native void defaultsSetDebugKey(String key, String value);

    public static native void defaultsSetStringForKey(String key, String value);

    private static native void directorPurgeCachedData();

    public static native String getAppConstFacebookAppID();

    private static native String getAppConstHTTPServerAddress();

    public static native int getLogLevel();

    public static native String getLuaConstantValueForKey(String key);

    public static native String getNativeBuildType();

    public static native boolean isCompromised();

    private static native void logSplunkNative(String type, String eventData, String module);

    private static native void logSplunkStringDictNative(String dictionaryString);

    public static native void onPostNotification(String notificationName, String data);

    public static native void pauseDirector();

    public static native void resumeDirector();

    public static native void sendCallLuaHandlerWithString(int handler, String inputString);

    public static native void setLogLevel(int level);

    /**
     * Null until setActivity is called; most static helpers dereference it without a check.
     */
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
