package com.zalralor.widget;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for a gap of the host: Robolectric refuses every implicit service intent, Android only
 * from target SDK 21 on.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceIntentShadow extends ShadowContextImpl {

	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
