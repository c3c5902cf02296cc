/*
 * Gathers facts about the device, operating system and host app through Android platform APIs and
 * packs them into JSON objects or maps with short keys for reporting. One eagerly created instance
 * serves all callers. Most lookups read the application context from Embrace.getContext(), so that
 * context must be available before any of them runs. Package lookups swallow NameNotFoundException
 * and yield null, while each JSON builder returns null as a whole if a put fails. App-level flags
 * such as update state and the SDK version string come from EmbManager.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EmbDevice {

    private static final String TAG = "[Embrace]";
    /**
     * Sent unchanged as "sdc" by both app info builders.
     */
    private static final String SDK_SIMPLE_VERSION = "10";

    /**
     * Created when the class is first loaded; the private constructor keeps it the only instance.
     */
    private static final EmbDevice singleton = new EmbDevice();

    /**
     * Made once in the constructor, so getTimezoneDescription reports the zone this Calendar
     * picked up when the singleton was built.
     */
    private Calendar calendar;

    private EmbDevice() {
        calendar = Calendar.getInstance();
    }

    static EmbDevice getInstance() {
        return singleton;
    }

    /**
     * Returns the versionName from the app's own PackageInfo, or null if the package lookup throws
     * or no version name is set.
     */
    String getAppVersion() {
        String versionName = null;
        try {
            PackageManager manager = Embrace.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(Embrace.getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        return versionName;
    }

    /**
     * Looks the package up by its own name and returns the name PackageInfo reports, or null if
     * the lookup throws.
     */
    String getAppPackageName() {
        String packageName = null;
        try {
            PackageManager manager = Embrace.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(Embrace.getContext().getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return packageName;
    }

    private String getEnvironment() {
        // Tests the FLAG_DEBUGGABLE bit of the app's flags: a debuggable build reports "dev", any
        // other build "prod".
        boolean debuggable =
                (0 != (Embrace.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return debuggable ? "dev" : "prod";
    }

    private String getBundleVersion() {
        String versionCode = null;
        try {
            PackageManager manager = Embrace.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(Embrace.getContext().getPackageName(), 0);
            // versionCode is an int, so 42 becomes "42"; the result stays null when the lookup
            // throws.
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return versionCode;
    }

    private String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    private String getModel() {
        return android.os.Build.MODEL;
    }

    private String getArchitecture() {
        String architecture;
        // From API 21 the first entry of SUPPORTED_ABIS, the most preferred ABI, is used; older
        // releases only have CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            architecture = Build.SUPPORTED_ABIS[0];
        } else {
            architecture = Build.CPU_ABI;
        }

        return architecture;
    }

    private String getLocale() {
        // Language and country joined by an underscore, e.g. "en_US"; a locale with no country
        // gives "en_".
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    private String getOperatingSystemType() {
        return "Android OS";
    }

    public String getOperatingSystemVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public int getOperatingSystemVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public String getOperatingSystemVersionForRequest() {
        // Formats the API level, not the release string, as a three-part version: API 28 becomes
        // "28.0.0".
        return String.format(Locale.US, "%d.0.0", Build.VERSION.SDK_INT);
    }

    private Long getSystemUptime() {
        // Milliseconds since boot, not counting deep sleep, boxed as a Long.
        return android.os.SystemClock.uptimeMillis();
    }

    private String getScreenResolution() {
        WindowManager wm = (WindowManager) Embrace.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics of the default display; the result is width then height in pixels,
        // e.g. "1080x1920".
        display.getMetrics(metrics);

        return String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);
    }

    private String getTimezoneDescription() {
        return calendar.getTimeZone().getID();
    }

    JSONObject getSystemMemoryAsJson() {
        JSONObject object = new JSONObject();

        try {
            // Only the free bytes of the data partition are reported, under "fs"; a JSON failure
            // makes the whole result null.
            object.put("fs", getInternalStorageFreeCapacity());
        } catch (JSONException e) {
            object = null;
        }

        return object;
    }

    private long getInternalStorageTotalCapacity() {
        StatFs statFs = getStats();
        // From API 18 StatFs gives byte totals directly. Older releases multiply two int block
        // values, cast to long first so that 4,000,000 blocks of 4096 bytes (16,384,000,000) do
        // not overflow int.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getTotalBytes()
                : (long) statFs.getBlockCount() * statFs.getBlockSize();
    }

    private long getInternalStorageFreeCapacity() {
        StatFs statFs = getStats();
        // Same API split as the total capacity, using the free block count on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getFreeBytes()
                : (long) statFs.getFreeBlocks() * statFs.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    private static StatFs getStats() {
        // A new StatFs is built on each call, so every capacity reading reflects the data
        // directory's current state.
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    private static boolean getIsJailbroken() {
        // Emulators are reported as false before any file check.
        if (isEmulator()) {
            return false;
        }

        // Each path ends with a slash, so appending "su" forms a full file path, e.g.
        // "/system/xbin/su".
        String[] searchPaths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};

        for (String path : searchPaths) {
            // The first existing su file ends the search with true; false is returned only when
            // none of the eight paths has one.
            if (new File(path + "su").exists()) {
                return true;
            }
        }

        return false;
    }

    private static boolean isEmulator() {
        // Matches fingerprint, model, manufacturer, brand, device and product strings against
        // values typical of emulator builds; any single match counts.
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT);
    }

    String getVersionCodeForRequest() {
        String versionCode = null;
        try {
            PackageManager manager = Embrace.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(Embrace.getContext().getPackageName(), 0);
            // Same three-part form as the OS version: versionCode 42 becomes "42.0.0", or null if
            // the lookup throws.
            versionCode = String.format(Locale.US, "%d.0.0", info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        return versionCode;
    }

    JSONObject getTelephonyInfo() {
        // Reads the current network operator's name and country ISO code, then splits the operator
        // code into two parts.
        TelephonyManager tm = (TelephonyManager) Embrace.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject telephonyInfoObject = new JSONObject();
        try {
            telephonyInfoObject.put("cn", tm.getNetworkOperatorName());
            telephonyInfoObject.put("ci", tm.getNetworkCountryIso());
            // The operator code is the country code followed by the network code: "310260" gives
            // "cc" "310" and "ce" "260"; an empty code gives empty strings for both.
            telephonyInfoObject.put("cc", !TextUtils.isEmpty(tm.getNetworkOperator()) ? tm.getNetworkOperator().substring(0, 3) : "");
            telephonyInfoObject.put("ce", !TextUtils.isEmpty(tm.getNetworkOperator()) ? tm.getNetworkOperator().substring(3) : "");
        } catch (JSONException e) {
            telephonyInfoObject = null;
        }

        return telephonyInfoObject;
    }

    JSONObject getDeviceInfoJsonObject() {
        // Device snapshot under two-letter keys. Storage, screen and uptime are read fresh on
        // every call, and any JSONException yields null instead of a partial object.
        JSONObject deviceInfoObject = new JSONObject();
        try {
            deviceInfoObject.put("dm", getManufacturer());
            deviceInfoObject.put("do", getModel());
            deviceInfoObject.put("da", getArchitecture());
            deviceInfoObject.put("jb", getIsJailbroken());
            deviceInfoObject.put("lc", getLocale());
            deviceInfoObject.put("ms", getInternalStorageTotalCapacity());
            deviceInfoObject.put("os", getOperatingSystemType());
            deviceInfoObject.put("ov", getOperatingSystemVersion());
            deviceInfoObject.put("oc", getOperatingSystemVersionCode());
            deviceInfoObject.put("sr", getScreenResolution());
            deviceInfoObject.put("tz", getTimezoneDescription());
            deviceInfoObject.put("up", getSystemUptime());

        } catch (JSONException e) {
            deviceInfoObject = null;
        }

        return deviceInfoObject;
    }

    JSONObject getAppInfoJsonObject() {
        JSONObject appInfoObject = new JSONObject();
        try {
            appInfoObject.put("v", getAppVersion());
            appInfoObject.put("e", getEnvironment());
            appInfoObject.put("vu", EmbManager.getInstance().isAppUpdated());
            // A failed version-code lookup is sent as an empty string rather than leaving "bv"
            // out.
            appInfoObject.put("bv", getBundleVersion() != null ? getBundleVersion() : "");
            appInfoObject.put("ou", EmbManager.getInstance().osUpdated());
            appInfoObject.put("sdk", EmbManager.getInstance().getEmbraceVersionString());
            appInfoObject.put("sdc", SDK_SIMPLE_VERSION);
        } catch (JSONException e) {
            appInfoObject = null;
        }

        return appInfoObject;
    }

    /**
     * Map form of the device snapshot, with the same keys and values as the JSON builder except
     * "oc", which it does not contain; no JSONException can arise here, so it never returns null.
     */
    Map getDeviceInfoMapObject() {
        final Map deviceInfoObject = new HashMap<>();
        deviceInfoObject.put("dm", getManufacturer());
        deviceInfoObject.put("do", getModel());
        deviceInfoObject.put("da", getArchitecture());
        deviceInfoObject.put("jb", getIsJailbroken());
        deviceInfoObject.put("lc", getLocale());
        deviceInfoObject.put("ms", getInternalStorageTotalCapacity());
        deviceInfoObject.put("os", getOperatingSystemType());
        deviceInfoObject.put("ov", getOperatingSystemVersion());
        deviceInfoObject.put("sr", getScreenResolution());
        deviceInfoObject.put("tz", getTimezoneDescription());
        deviceInfoObject.put("up", getSystemUptime());
        return deviceInfoObject;
    }

    Map getAppInfoMapObject() {
        // Map form of the app info, key for key the same as getAppInfoJsonObject.
        final Map appInfoObject = new HashMap<>();
        appInfoObject.put("v", getAppVersion());
        appInfoObject.put("e", getEnvironment());
        appInfoObject.put("vu", EmbManager.getInstance().isAppUpdated());
        appInfoObject.put("bv", getBundleVersion() != null ? getBundleVersion() : "");
        appInfoObject.put("ou", EmbManager.getInstance().osUpdated());
        appInfoObject.put("sdk", EmbManager.getInstance().getEmbraceVersionString());
        appInfoObject.put("sdc", SDK_SIMPLE_VERSION);
        return appInfoObject;
    }
}
