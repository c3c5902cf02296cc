package io.embrace.android.embracesdk;

class StringUtils {

    private StringUtils() { }

    static String ellipsize(String str, int length) {
        // The cut is made at exactly length characters as well, so "abc" with length 3 gives
        // "abc...". A negative length makes substring throw.
        if ((str != null) && (str.length() >= length))
            return str.substring(0, length) + "...";
        return str;
    }
}
