/*
 * Shows a read-only profile screen filled from the user info that DatabaseHelper holds, with a
 * custom title bar whose left button closes the screen. initView fills the text fields and may set
 * a male background on the portrait. initPortrait then runs and shows a loaded bitmap over that
 * background when one is available. The back key also finishes the activity.
 */
package com.fendenia.nurse;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.network.AsyncBitmapLoader;
import com.fendenia.utils.CommonActivity;

public class PersonInfoActivity extends CommonActivity {

	private AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_person_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.layout_titlebar);
		
		initView();
		initPortrait();
		
	}

	private void initView() {
		TextView topTitle = (TextView)this.findViewById(R.id.tv_top_title);
		topTitle.setText("个人信息");
		
		// 左上角button
		TextView btnLeftButton = (Button)this.findViewById(R.id.btn_title_left);
		btnLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PersonInfoActivity.this.finish();
			}
		});
		
		// 右上角按钮
		Button btnRightButton = (Button)this.findViewById(R.id.btn_title_right);
		btnRightButton.setVisibility(View.GONE);
		

		ImageView ivPortrait = (ImageView) this.findViewById(R.id.person_portrait);
		
		DatabaseHelper db = DatabaseHelper.getInstance();
		
		// A string field is written only when its value is non-null, so the layout's default text
		// stays otherwise.
		String userName = db.getUserInfoString("name");
		if (userName != null) {
			TextView tvUser = (TextView) this.findViewById(R.id.myself_username);
			tvUser.setText(userName);
		}
		
		
		String sex = db.getUserInfoString("sex");
		if (sex != null) {
			TextView tvSex = (TextView) this.findViewById(R.id.myself_sex);
			tvSex.setText(sex);
		}
		// Only "男" sets a background; any other value keeps the layout's default. The background
		// sits behind any bitmap that initPortrait sets.
		if ("男".equals(sex)) {
			ivPortrait.setBackgroundResource(R.drawable.sex_male);
		}
		
		// An age of 0 counts as unset and leaves the field untouched. For example, 28 shows as
		// "28岁".
		int age = db.getUserInfoInt("age");
		if (age != 0) {
			TextView tvAge = (TextView) this.findViewById(R.id.myself_age);
			tvAge.setText(Integer.toString(age) +"岁");
		}

		String location = db.getUserInfoString("location");
		if (location != null) {
			TextView tvArea = (TextView) this.findViewById(R.id.myself_area);
			tvArea.setText(location);
		}
		
		String telephone = db.getUserInfoString("phone");
		if (telephone != null) {
			TextView tvPhone = (TextView) this.findViewById(R.id.myself_telephone);
			tvPhone.setText(telephone);
		}
		
		
		
		// The "standing" value is shown as years of work with a 年 suffix, and 0 is skipped.
		int workYear = db.getUserInfoInt("standing");
		if (workYear != 0) {
			TextView tvYear = (TextView) this.findViewById(R.id.myself_workyear);
			tvYear.setText(Integer.toString(workYear)+"年");
		}
		
		String expert = db.getUserInfoString("skill");
		if (expert != null) {
			TextView tvExpert = (TextView) this.findViewById(R.id.myself_expert);
			tvExpert.setText(expert);
		}
		

		String workPlace = db.getUserInfoString("hospital");
		if (workPlace != null) {
			TextView tvPlace = (TextView) this.findViewById(R.id.myself_workplace);
			tvPlace.setText(workPlace);
		}
		
		String price = db.getUserInfoString("salary");
		if (price != null) {
			TextView tvPrice = (TextView) this.findViewById(R.id.myself_price);
			tvPrice.setText(price);
		}
	}

	
	/**
	 * A back key-down closes the screen at once. Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean result = false;  
	  
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
	            && event.getAction() == KeyEvent.ACTION_DOWN) {  
	        // 监控/拦截/屏蔽返回键  
	    	this.finish();
	    	result = true;
	    } else {  
	        result = super.onKeyDown(keyCode, event);  
	    }  
	  
	    return result;  
	}  
	
	public void initPortrait() {
		ImageView image = (ImageView) this.findViewById(R.id.person_portrait);
		String imageURL = DatabaseHelper.getInstance().getUserInfoString("image");
		
		// The loader's return value is shown right away if there is one. Otherwise the callback
		// sets the image when it is invoked.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(image,imageURL, new AsyncBitmapLoader.ImageCallBack() {  
  
			// 接口中的方法  
            public void imageLoad(ImageView imageView, Bitmap bitmap) {  
				imageView.setImageBitmap(bitmap);  
            }  
        }); 
         
         // With no immediate bitmap, the portrait keeps whatever initView gave it.
         if (bitmap != null) {
        		image.setImageBitmap(bitmap);
         }
		
	}
}
