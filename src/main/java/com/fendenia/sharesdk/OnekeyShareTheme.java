package com.fendenia.sharesdk;

/**
 * 快捷分享中的UI界面主题
 */
public enum OnekeyShareTheme {
	/** 经典主题 */
	CLASSIC,
	
	/** 天蓝色主题 */
	SKYBLUE
}
