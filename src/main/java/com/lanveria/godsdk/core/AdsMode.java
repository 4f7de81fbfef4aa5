package com.lanveria.godsdk.core;

/**
 * 广告展示时游戏的处理方式；GodSDKAds 未指定时用 ADS_MODE_PAUSE（展示期间暂停游戏）
 */
public enum AdsMode {
	ADS_MODE_PAUSE
}
