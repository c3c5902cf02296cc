/*
 * Stand-in for the Crashlytics kit, which no registry here serves: just what WhetherApplication
 * calls. It reports nothing; crash reporting in this project is the Embrace SDK's.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
