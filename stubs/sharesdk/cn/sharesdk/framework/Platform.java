/*
 * Stand-in for ShareSDK's Platform. No social platform is reachable here: share() checks that it
 * was given something to share and reports the outcome to the listener at once.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_SHARE = 9;

	private String mName;
	private PlatformActionListener mListener;

	public Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Ignores the flag, unlike ShareSDK, where it turns SSO off.
	 */
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(ShareParams params) {
		if (params.get("text") == null && params.get("imageUrl") == null) {
			mListener.onError(this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
		} else {
			mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public static class ShareParams {
		private HashMap<String, Object> mParams;

		public ShareParams(HashMap<String, Object> params) {
			mParams = params;
		}

		public Object get(String key) {
			return mParams.get(key);
		}
	}
}
