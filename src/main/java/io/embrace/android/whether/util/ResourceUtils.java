/*
 * Hands out view ids; below API 17 a shared counter starts at 1 and wraps under the class lock,
 * otherwise View.generateViewId supplies them.
 */
package io.embrace.android.whether.util;

import android.os.Build;
import android.view.View;

public final class ResourceUtils {

	private static final int DYNAMIC_RESOURCE_ID_END = 16777215; // upper bound (0x00FFFFFF) for generated ids

	private static int resourceIdCounter = 1;

	public static final synchronized int generateResourceId() {
		int resourceId;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			resourceId = resourceIdCounter;
			resourceIdCounter++;
			// After 16777214 is returned, the counter resets to 1, so ids repeat.
			if (resourceIdCounter >= DYNAMIC_RESOURCE_ID_END) {
				resourceIdCounter = 1;
			}
		} else {
			resourceId = View.generateViewId();
		}

		return resourceId;
	}
}
