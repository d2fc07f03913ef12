/*
 * Callback that receives, for each Platform, the map of named share values.
 */
package com.fendenia.sharesdk;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {
	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
}
