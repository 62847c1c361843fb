package com.calnelor.android.pictorial.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept on the row so they are looked up once.
 */
public class ViewHolder {
	public TextView txt_1;
	public TextView txt_2;
	public TextView txt_3;
	public ImageView img_1;
	public ImageView img_2;
	public ImageView img_3;
	public View reserve;
}
