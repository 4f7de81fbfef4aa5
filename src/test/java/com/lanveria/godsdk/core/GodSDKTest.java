package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	/** Ads params without AdsChannel, while no ads listener is set, are refused without a crash. */
	@Test
	public void adsWithoutChannelOrListenerAreRefused() throws Exception {
		Game game = LuaHost.start();

		GodSDKAds.getInstance().preloadAds(game, AdsType.REWARDED_VIDEO, "{}");
		GodSDKAds.getInstance().showAds(game, AdsType.REWARDED_VIDEO, "{}");
		GodSDKAds.getInstance().hideAds(game, AdsType.REWARDED_VIDEO, "{}");
	}
}
