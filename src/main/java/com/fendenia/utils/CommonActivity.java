/*
 * Base activity that registers itself with HGApplication in onCreate and unregisters in onDestroy,
 * so every subclass follows its own lifecycle.
 */
package com.fendenia.utils;

import android.app.Activity;
import android.os.Bundle;

import com.fendenia.nurse.HGApplication;

public class CommonActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HGApplication.addActivity(this);
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		HGApplication.removeActivity(this);
	}
}
