/*
 * Shows a modal dialog with a title, a message and two buttons. It cannot be cancelled by the back
 * key or an outside touch, so the user must press a button. Each button dismisses the dialog first
 * and then calls its listener if one is set. setNegativeButton and setPositiveButton change a
 * button's text and listener. Because the listeners are read at click time, they can be set at any
 * point after construction.
 */
package com.fendenia.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendenia.nurse.R;

public class MessageDialog extends Dialog{
	public View.OnClickListener mNegativeListener;
    public View.OnClickListener mPositiveListener;
	
	public MessageDialog(Context context, String title, String message) {
		super(context,R.style.loading_dialog);
		initDialog(context, title, message);
	}
	
	private void initDialog(Context context,String title,String message){
    	setCancelable(false);
		setContentView(R.layout.layout_alertdialog);
		TextView tv_title = (TextView) findViewById(R.id.tv_dialog_title);
		tv_title.setText(title);
		TextView tv_message = (TextView) findViewById(R.id.tv_dialog_message);
		tv_message.setText(message);
		Button negativeBtn = (Button)findViewById(R.id.btn_negative);
		negativeBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
				// With a null listener the button simply closes the dialog.
				if(mNegativeListener != null){
					mNegativeListener.onClick(v);
				}				
			}
		});
		Button positiveBtn = (Button)findViewById(R.id.btn_positive);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(mPositiveListener != null){
					mPositiveListener.onClick(v);
				}				
			}
		});
	}
	
	/**
	 * Passing null as l clears any earlier listener, so the button then only closes the dialog.
	 */
	public void setNegativeButton(String text,View.OnClickListener l){
		Button btn_negative = (Button)findViewById(R.id.btn_negative);
		btn_negative.setText(text);
		mNegativeListener = l;
	}
	
	public void setPositiveButton(String text,View.OnClickListener l){
		Button btn_positive = (Button)findViewById(R.id.btn_positive);		
		btn_positive.setText(text);
		mPositiveListener = l;
	}
}
