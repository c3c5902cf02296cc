/*
 * Reads the host app's BuildConfig DEBUG flag by reflection. The Context constructor finds the
 * class name in the application's manifest meta-data and hands it to the String constructor, which
 * loads the class with Class.forName and reads its static DEBUG field through getField. If any
 * step yields nothing or fails (no context, no meta-data key, class not found, field unreadable),
 * isDebug stays false; class-loading and field-access failures are also logged.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.reflect.Field;

/**
 * Loads the DEBUG value from the app's BuildConfig class, found through the manifest meta-data.
 *
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
final class AppBuildConfig {

    private static final String FIELD_DEBUG = "DEBUG";

    Class clazz;

    boolean isDebug = false; // safe default, in case of unexpected failure

    AppBuildConfig(Context context) {
        this(getBuildConfigClassName(context));
    }

    AppBuildConfig(final String className) {
        clazz = null;

        if (className == null) {
            return;
        }

        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            EmbLogger.logError("Could not obtain handle to class: " + className, e);
            return;
        }

        // Passing the current isDebug (false) as the default means a failed field read leaves the
        // flag unchanged.
        isDebug = getField(clazz, FIELD_DEBUG, isDebug);

    }

    public boolean isDebug() {
        return isDebug;
    }

    @SuppressWarnings("unchecked")
    static <T> T getField(Class clazz, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        // Passing null to Field.get reads a static field; the cast to T is unchecked, so the type
        // is not checked here.
        return (T) field.get(null);
    }

    static <T> T getField(Class clazz, String fieldName, T defaultValue) {
        try {
            return getField(clazz, fieldName);
        } catch (Exception e) {
            EmbLogger.logError(String.format("An exception was thrown while accessing field in class " +
                    "{class=%s, field=%s}.", clazz, fieldName), e);
        }

        return defaultValue;
    }

    private static final String BUILD_CONFIG_MANIFEST_KEY = "io.embrace.android.embracesdk.build.config";

    static String getBuildConfigClassName(Context context) {
        if (context == null) {
            return null;
        }

        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            EmbLogger.logError("Unable to get build config class from manifest.", e);
            return null;
        }

        if (info == null) {
            return null;
        }

        // The key must be present for either lookup to run; if it is missing, the hostAppId
        // fallback below is never tried.
        if (info.metaData == null || info.metaData.get(BUILD_CONFIG_MANIFEST_KEY) == null) {
            return null;

        }

        String className = getBuildConfigClassNameFromMetadata(info);
        // An empty value, or a value that is not a CharSequence (Bundle.getCharSequence then
        // returns null), falls through to the hostAppId route.
        if (!TextUtils.isEmpty(className)) {
            return className;
        }

        return getBuildConfigClassNameFromAppId(info);
    }

    static String getBuildConfigClassNameFromMetadata(ApplicationInfo info) {
        CharSequence val = info.metaData.getCharSequence(BUILD_CONFIG_MANIFEST_KEY);
        return (val != null) ? val.toString() : null;
    }

    static String getBuildConfigClassNameFromAppId(ApplicationInfo info) {
        // For example, a hostAppId of "com.example.app" gives "com.example.app.BuildConfig".
        return String.format("%s.BuildConfig", info.metaData.getString("hostAppId"));
    }

}
