package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.godsdk.core.utils.HttpUtils;
import com.lanveria.godsdk.core.utils.SimUtils;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GodSDKTest {

	/** The started game initialises GodSDK, which loads the plugins of assets/GodSDKPlugins.xml. */
	@Test
	public void initSDKLoadsThePluginsOfTheConfig() throws Exception {
		LuaHost.start();

		assertTrue(GodSDK.getInstance().isInitSuccess());
		assertEquals(new HashSet<String>(Arrays.asList("facebook", "huaweioversea")),
				GodSDKAccount.getInstance().getSupportLoginTags());
		assertEquals("facebook", GodSDKAccount.getInstance().getDefaultLoginTag());
		assertEquals(new HashSet<String>(Arrays.asList("883", "431")), GodSDKIAP.getInstance().getSupportingPmodes());
		assertEquals("883", GodSDKIAP.getInstance().getDefaultPmode());
		assertEquals(new HashSet<String>(Arrays.asList("facebook", "weixin", "qq")),
				GodSDKShare.getInstance().getSupportingShareChannels());
	}

	/** readIt reads on past a short read and gives only the characters the stream holds. */
	@Test
	public void readItKeepsReadingAndDoesNotPad() throws Exception {
		SequenceInputStream body = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes("UTF-8")),
				new ByteArrayInputStream("cd".getBytes("UTF-8")));
		assertEquals("abcd", new HttpUtils(RuntimeEnvironment.getApplication()).readIt(body, 8));
	}

	/** The second slot's lookup does not answer with the default card's IMSI. */
	@Test
	public void secondSlotIsNotReadFromTheDefaultCard() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("520011234567890");
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("52001");
		assertNotEquals("520011234567890", SimUtils.getSubscriberId(1, app));
	}

	/** Ads params without AdsChannel, while no ads listener is set, are refused without a crash. */
	@Test
	public void adsWithoutChannelOrListenerAreRefused() throws Exception {
		Game game = LuaHost.start();

		GodSDKAds.getInstance().preloadAds(game, AdsType.REWARDED_VIDEO, "{}");
		GodSDKAds.getInstance().showAds(game, AdsType.REWARDED_VIDEO, "{}");
		GodSDKAds.getInstance().hideAds(game, AdsType.REWARDED_VIDEO, "{}");
	}
}
