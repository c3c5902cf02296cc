package io.embrace.android.embracesdk;

class StringUtils {

    private StringUtils() { }

    static String ellipsize(String str, int length) {
        // Only a longer string is cut, so "abc" with length 3 stays "abc" and "abcd" gives
        // "abc...". A negative length makes substring throw.
        if ((str != null) && (str.length() > length))
            return str.substring(0, length) + "...";
        return str;
    }
}
