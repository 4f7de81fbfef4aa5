package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GodSDKTest {

	@Test
	public void initSDKLoadsThePluginsOfTheConfig() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> inits = new ArrayList<String>();
		GodSDK.getInstance().setSDKListener(new SDKListener() {
			@Override
			public void onInitSuccess(CallbackStatus status) {
				inits.add(status.getMsg());
			}

			@Override
			public void onInitFailed(CallbackStatus status) {
				inits.add("failed " + status.getSubStatus());
			}

			@Override
			public void onQuitSuccess(CallbackStatus status) {
			}

			@Override
			public void onQuitCancel(CallbackStatus status) {
			}
		});

		assertTrue(GodSDK.getInstance().initSDK(activity, null));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("Facebook", "Huawei", "Wechat", "QQ"), inits);
		assertTrue(GodSDK.getInstance().isInitSuccess());
		assertEquals(new HashSet<String>(Arrays.asList("facebook", "huaweioversea")),
				GodSDKAccount.getInstance().getSupportLoginTags());
		assertEquals("facebook", GodSDKAccount.getInstance().getDefaultLoginTag());
		assertEquals(new HashSet<String>(Arrays.asList("883", "431")), GodSDKIAP.getInstance().getSupportingPmodes());
		assertEquals("883", GodSDKIAP.getInstance().getDefaultPmode());
		assertEquals(new HashSet<String>(Arrays.asList("facebook", "weixin", "qq")),
				GodSDKShare.getInstance().getSupportingShareChannels());
	}
}
