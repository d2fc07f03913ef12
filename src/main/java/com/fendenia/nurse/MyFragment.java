/*
 * Shows the profile tab, with rows that each open a profile-related activity, and fills in the
 * user's name and portrait from user info in DatabaseHelper. The view is inflated once and reused
 * across tab switches, so the database is read only when the view is first built. The portrait
 * starts as a drawable chosen by sex and is replaced by a bitmap if the loader returns one, or
 * later through its callback.
 */
package com.fendenia.nurse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendenia.network.AsyncBitmapLoader;

public class MyFragment extends Fragment {
	private View rootView;
	/**
	 * Each fragment instance has its own loader, used only by initPortrait.
	 */
	private AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The tab host rebuilds fragment views on each switch. Returning the kept rootView avoids
		// inflating it again, but the view must first leave its old parent, because a view with a
		// parent cannot be added again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent!= null) {
				parent.removeView(rootView);
			}  			
		} else {
			rootView = inflater.inflate(R.layout.fragment_my, null);
			initView(rootView);	
			initPortrait(rootView);
		}
					
		return rootView;
	}
	
	
	/**
	 * Each row's listener forwards the click to a public handler below, which starts the matching
	 * activity.
	 */
	protected void initView(View view) {
		RelativeLayout layoutMessage = (RelativeLayout) view
				.findViewById(R.id.personal_message);
		layoutMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onPersonalMessage(arg0);
			}
		});

		RelativeLayout layoutPhoto = (RelativeLayout) view
				.findViewById(R.id.personal_photo);
		layoutPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onPersonalPhoto(arg0);
			}
		});

		LinearLayout layoutInfo = (LinearLayout) view
				.findViewById(R.id.personal_info);

		layoutInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onPersonalInfo(arg0);
			}
		});

		RelativeLayout layoutSetting = (RelativeLayout) view
				.findViewById(R.id.personal_setting);
		layoutSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onPersonalSetting(arg0);
			}
		});

		RelativeLayout layoutComment = (RelativeLayout) view
				.findViewById(R.id.custom_comment);
		layoutComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCustomComment(arg0);
			}
		});
		
	}


	// 启动个人信息界面
	public void onPersonalInfo(View v) {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), PersonInfoActivity.class);
		startActivity(intent);
	}

	// 启动消息界面
	public void onPersonalMessage(View v) {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), PersonMessageActivity.class);
		startActivity(intent);
	}

	// 启动相册界面
	public void onPersonalPhoto(View v) {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), PersonPhotosActivity.class);
		startActivity(intent);
	}

	// 启动设置界面
	public void onPersonalSetting(View v) {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), SettingActivity.class);
		startActivity(intent);
	}

	public void onCustomService(View v) {

	}

	// 启动评论界面
	public void onCustomComment(View v) {
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), CommentActivity.class);
		startActivity(intent);
	}
	
	public void initPortrait(View view) {
		ImageView image = (ImageView) view.findViewById(R.id.my_portrait);
		int id;
		DatabaseHelper db = DatabaseHelper.getInstance();
		String imageURL = db.getUserInfoString("image");
		String sex = db.getUserInfoString("sex");
		// Any value other than "男", null included, selects the female drawable.
		if ("男".equals(sex)) {
			id = R.drawable.sex_male;
		} else {
			id = R.drawable.sex_female;
		}
		
		String userName = db.getUserInfoString("name");
		TextView tvUser = (TextView) view.findViewById(R.id.myself_username);
		tvUser.setText(userName);
		
        
       // A non-null return is shown right away below. Otherwise the callback sets the image when
       // it delivers a bitmap.
       Bitmap bitmap = asyncBitmapLoader.loadBitmap(image,imageURL, new AsyncBitmapLoader.ImageCallBack() {  
                    
            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                // Both are checked so a missing view or failed load leaves the fallback drawable
                // in place.
                if(imageView != null && bitmap != null){  
                	imageView.setImageBitmap(bitmap);  
                } 
            }  
        }); 
       
       
        
        // With no bitmap yet, the sex-based drawable is shown as a placeholder.
        if (bitmap == null) {
        		image.setImageResource(id);
        } else {
        		image.setImageBitmap(bitmap);
        }
		
	}



}
