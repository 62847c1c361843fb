/*
 * Builds a popup that shows four share buttons from a layout. The caller passes in one click
 * listener for all four buttons, so that listener must tell them apart, for example by view id.
 * Dismissing the popup and choosing where it appears are left to the caller.
 */
package com.calnelor.android.pictorial.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.calnelor.android.pictorial.R;

public class SelectPicPopupWindow extends PopupWindow
{
	private ImageButton btn_qqweibo, weixin_weixin_friend, weixin_friend_circle;
	private ImageButton sinaweibo;
	private View mMenuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent because the popup, not a view tree, holds it.
		mMenuView = inflater.inflate(R.layout.layout_chanel_detail_share, null);
		btn_qqweibo = (ImageButton) mMenuView.findViewById(R.id.btn_1);
		weixin_weixin_friend = (ImageButton) mMenuView.findViewById(R.id.btn_2);
		weixin_friend_circle = (ImageButton) mMenuView.findViewById(R.id.btn_3);
		sinaweibo = (ImageButton) mMenuView.findViewById(R.id.btn_4);

		// All four buttons share this single listener.
		weixin_friend_circle.setOnClickListener(itemsOnClick);
		weixin_weixin_friend.setOnClickListener(itemsOnClick);
		sinaweibo.setOnClickListener(itemsOnClick);
		btn_qqweibo.setOnClickListener(itemsOnClick);

		setContentView(mMenuView);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// With focus, the popup takes key events such as back.
		setFocusable(true);

		setOutsideTouchable(true);

		// With outside touch on, this non-null background lets touches outside the popup or the
		// back key dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
	}
}
