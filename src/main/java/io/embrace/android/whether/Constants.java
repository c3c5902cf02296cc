package io.embrace.android.whether;

import java.nio.charset.Charset;

/**
 * Class used to house constants used throughout the system
 */
final public class Constants {
    private Constants() {}

    /**
     * UTF-8 must exist on every Java platform, so this lookup cannot throw.
     */
    public static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
}
