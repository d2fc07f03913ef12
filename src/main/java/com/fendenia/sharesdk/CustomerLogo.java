/*
 * Plain public holder of a label, enabled and disabled bitmaps, and a click listener.
 */
package com.fendenia.sharesdk;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public String label;
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public View.OnClickListener listener;
}
