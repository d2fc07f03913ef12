package com.fendenia.sharesdk;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	/**
	 * 回调用于修改用户编辑的分享内容
	 * 
	 * @param platform
	 *            用户点击的要分享到的平台
	 * @param paramsToShare
	 *            初始的分享内容，此方法会修改这个实例
	 */
	void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
