/*
 * Stand-in for ShareSDK's framework entry point, which no registry here serves. It holds the
 * platforms a share can go to; a social platform is not reachable here (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Platform[] sPlatforms;

	public static void initSDK(Context context) {
		// Always these three here, unlike ShareSDK's configured list.
		sPlatforms = new Platform[] { new Platform("Wechat"), new Platform("SinaWeibo"), new Platform("QQ") };
	}

	public static void stopSDK(Context context) {
		sPlatforms = null;
	}

	public static Platform[] getPlatformList() {
		return sPlatforms == null ? new Platform[0] : sPlatforms;
	}
}
