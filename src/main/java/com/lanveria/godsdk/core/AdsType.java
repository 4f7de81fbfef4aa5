/*
 * Only one ad form is defined: rewarded video.
 */
package com.lanveria.godsdk.core;

/**
 * 广告形式（本游戏只用激励视频）
 */
public enum AdsType {
	REWARDED_VIDEO
}
