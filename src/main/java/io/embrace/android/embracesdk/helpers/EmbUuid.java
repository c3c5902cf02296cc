/*
 * Normalizes a UUID string by removing dashes and upper-casing with Locale.US, so the result does
 * not depend on the device's locale.
 */
package io.embrace.android.embracesdk.helpers;

import java.util.Locale;

/**
 * The SDK's form of an id: the hex digits of a UUID string, upper case and without dashes, so that
 * the last two characters of an id read as one hex byte.
 */
public final class EmbUuid {

    private EmbUuid() {
    }

    public static String getEmbUuid(String uuid) {
        return uuid.replace("-", "").toUpperCase(Locale.US);
    }
}
