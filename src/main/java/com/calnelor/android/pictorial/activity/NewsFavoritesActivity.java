/*
 * Shows the saved news favorites in a list, reloading them from NewsFavoritesDB on a background
 * task each time the screen resumes. initEditer toggles between browse mode, where tapping a row
 * opens the article, and edit mode, where tapping toggles the row's checkbox and a bottom bar
 * offers delete, select-all and lock. The adapter reports changes in the checked rows through
 * stateNotify, which keeps the bar's labels and enabled states in step. The edit toggle from the
 * title button is refused while the load task is still running.
 */
package com.calnelor.android.pictorial.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageFetcher;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.database.NewsFavoritesDB;
import com.calnelor.android.pictorial.util.AsyncTask;
import com.calnelor.android.pictorial.util.DialogUtil;
import com.calnelor.android.pictorial.util.UIUtil;

import java.util.ArrayList;

// 新闻收藏
public class NewsFavoritesActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		FavoritesListViewAdapter124.ChangeStateListener,
		AdapterView.OnItemLongClickListener {

	private ListView listView;

	private FavoritesListViewAdapter124 favoritesAdapter;
	/**
	 * True while edit mode is on; onResume re-applies it to the adapter after each reload so a
	 * reload never drops the checkboxes.
	 */
	private boolean editerStateMark = false;
	boolean latestChange;

	private TextView rightEditBtn;

	private Button delBtn, checkAllBtn,lockBtn;

	private ArrayList<Data> dataList;
	/**
	 * The current load task; the edit button checks isFinished on it and onDestroy cancels it.
	 */
	AsyncTask task;
	private View empty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_favorites_listview_124);

	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so favorites changed on another screen show up on return.
		task = new AsyncTask<Void, Void, ArrayList<Data>>() {
			protected void onPreExecute() {
				// Hidden while loading so the empty message does not flash before the rows arrive.
				empty.setVisibility(View.GONE);
			};

			@Override
			protected ArrayList<Data> doInBackground(Void... params) {
				NewsFavoritesDB db = NewsFavoritesDB
						.getInstance(mActivity);
				// All rows are read before the database is closed, so the returned list no longer
				// depends on the open database.
				ArrayList<Data> dataList = db.fetchAllDatasDES();
				db.close();
				return dataList;
			}

			protected void onPostExecute(ArrayList<Data> resultList) {
				// Made visible again; the ListView shows it only when the adapter has no rows.
				empty.setVisibility(View.VISIBLE);
				findViewById(R.id.loading_layout).setVisibility(View.GONE);
				if (favoritesAdapter != null) {
					// The adapter and the activity's dataList then share the same list, until a
					// delete reloads the adapter's; onItemClick reads rows from the adapter.
					favoritesAdapter.setContent(dataList=resultList);
					favoritesAdapter.notifyDataSetChanged();
				}
				favoritesAdapter.setEditerState(editerStateMark);
			};

		}.execute(null);
	}

	/**
	 * Uses the bottom bar's visibility as the edit state. Leaving edit mode hides the bar
	 * (INVISIBLE keeps its space) and calls clearCache on the adapter; entering rewires the bar's
	 * buttons and resets the lock label before stateNotify sets the enabled states.
	 */
	private void initEditer() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.fav_bottom_bar);
		layout.setOnClickListener(null);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.INVISIBLE);
			this.editerStateMark = false;
			favoritesAdapter.setEditerState(false);
			favoritesAdapter.notifyDataSetChanged();

			favoritesAdapter.clearCache();
		} else {
			editerStateMark = true;
			layout.setVisibility(View.VISIBLE);
			delBtn = (Button) layout.findViewById(R.id.fav_delete_btn);
			checkAllBtn = (Button) layout.findViewById(R.id.fav_checked_btn);
			lockBtn=(Button) layout.findViewById(R.id.fav_lock_btn);
			lockBtn.setOnClickListener(this);
			delBtn.setOnClickListener(this);
			((View) delBtn.getParent()).getLayoutParams().height = getBottomHeight();
			favoritesAdapter.setChangeListener(this);
			checkAllBtn.setOnClickListener(this);
			favoritesAdapter.setEditerState(true);
			favoritesAdapter.notifyDataSetChanged();
			lockBtn.setText("锁定");
			stateNotify();
		}
		// Swaps the title button icon to match the new mode.
		if (editerStateMark) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setBackgroundResource(rightEditBtn, R.drawable.complete);
					
				}
			});
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setBackgroundResource(rightEditBtn, R.drawable.edit);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Filters out the footer row, which sits just past the data rows: with 3 favorites the
		// footer is at position 3, and 3 < 3 fails.
		if (position < mAdapter.getCount()) {
			if (editerStateMark) {
				// The row's holder gives its checkbox; it is flipped first, then passed to the
				// adapter's onClick.
				FavoritesListViewAdapter124.ViewHolder holder = (FavoritesListViewAdapter124.ViewHolder) view.getTag();
				CheckBox checkBox = holder.imageCheckBox;
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
				}
				favoritesAdapter.onClick(checkBox);
				favoritesAdapter.notifyDataSetChanged();
				// 获取相应的checkBox，checkBox与图片一一对应
			} else {
				Intent intent = new Intent();
				// Browse mode hands the stored JSON of the row to the article screen under the
				// "jsonobject" key.
				intent.putExtra("jsonobject", favoritesAdapter
						.getItem(position).getJson());
				intent.setClass(mActivity, PictorialArticleActivity.class);
				UIUtil.startActivity(mActivity, intent);
			}
		}
	}
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
		 if (task!=null) {
			task.cancel();
		}
	    }
	/**
	 * Running lock task, or null when idle; while it is set, further lock taps are ignored.
	 */
	AsyncTask asyncTask;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fav_delete_btn:
			// Nothing happens with no checked rows; otherwise the delete waits for the dialog's
			// confirm button.
			if (favoritesAdapter.getCheckedCount() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(R.string.fav_delete_info);
				builder.setPositiveButton(R.string.fav_delete_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								favoritesAdapter.deleteAllChecked();
								// Routes through the fav_right_editer case, so edit mode is left
								// only if no load task is running.
								NewsFavoritesActivity.this.onClick(rightEditBtn);// 删除之后退出编辑状态
								if (favoritesAdapter.getCount() == 0) {
									// Refreshes the button states once the list has been emptied.
									stateNotify();// 删除全部后刷新按钮状态
								}
							}
						});
				builder.setNegativeButton(R.string.fav_delete_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			break;
		case R.id.fav_checked_btn:
			favoritesAdapter.changeCheckedState();
			break;
		case R.id.fav_right_editer:
			// Blocks the edit toggle while the list is still being replaced.
			if (task != null && !task.isFinished()) {
				break;
			} else {
				initEditer();
			}
			
			break;
		case R.id.fav_lock_btn:
			if (favoritesAdapter.checkedLists!=null) {
				if (asyncTask==null) {
					// More than 50 checked rows are relocked on a background task behind a
					// progress dialog; 50 or fewer run inline. In both cases changeLockState takes
					// the current label and returns the next one.
					if (favoritesAdapter.checkedLists.size()>50) {
						asyncTask=new AsyncTask<Void,Void,String>(){
							protected void onPreExecute() {
								DialogUtil.showProgressDialog(mActivity, "正在处理");
							}
							@Override
							protected String doInBackground(Void... params) {
								return favoritesAdapter.changeLockState(lockBtn.getText().toString());
							}
							
							@Override
							protected void onPostExecute(String result){
								lockBtn.setText(result);
								mAdapter.notifyDataSetChanged();
								asyncTask=null;
								// Dismisses the progress dialog 700 ms later rather than at once.
								mHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										DialogUtil.dismissDialog();
									}
								}, 700);
								
							}
							
						}.execute(null);
					}else {
						mAdapter.notifyDataSetChanged();
						lockBtn.setText(favoritesAdapter.changeLockState(lockBtn.getText().toString()));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			long curTime = System.currentTimeMillis();
			// Time since the previous menu press; a press at 1200 after one at 1000 gives 200,
			// under 250, so it is swallowed.
			long jiange = curTime - latestFullScreen;
			latestFullScreen = curTime;
			if (jiange < 250) {
				return true;
			}
			initEditer();
			super.openOptionsMenu();

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In edit mode, back only leaves edit mode instead of reaching the default back
			// handling.
			if (editerStateMark) {

				initEditer();
				return false;

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * listView中选中的数量变化时回调
	 */
	@Override
	public void stateNotify() {
		// Number of checked rows; for example 3 gives the label "删除(3)", and 0 disables delete.
		int i = favoritesAdapter.getCheckedCount();
		if (delBtn != null) {
			if (i == 0) {
				delBtn.setText("删除");
				delBtn.setEnabled(false);
			}else {
				delBtn.setEnabled(true);
				delBtn.setText("删除(" + i + ")");
			}
		}
		// 改变全选按钮状态
		if (checkAllBtn != null) {
			int count = favoritesAdapter.getCount();
			if (count!=0) {
				checkAllBtn.setEnabled(true);
			}else {
				checkAllBtn.setEnabled(false);
			}
			// Select-all turns into "取消全选" only when every row is checked and the list is not
			// empty.
			if (i == count && count!=0) {
				checkAllBtn.setText("取消全选");
			} else {
				checkAllBtn.setText("全选");
			}
		}
		//更改锁定按钮
		int size = favoritesAdapter.checkedLists.size();
		// With nothing checked the lock button is disabled and its label left as it was.
		if (size!=0) {
			lockBtn.setEnabled(true);
		}else {
			lockBtn.setEnabled(false);
			return;
		}
		boolean nolock=false;
		// The label reads "锁定" if any checked row is missing from locklist, and "解锁" only when all
		// checked rows are locked.
		for (Integer jsonPosition : favoritesAdapter.checkedLists) {
			if (!favoritesAdapter.locklist.contains(jsonPosition)) {
				nolock=true;
				break;
			}
		}
		if (nolock) {
			lockBtn.setText("锁定");
		}else {
			lockBtn.setText("解锁");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// A long press toggles edit mode; returning true consumes the press.
		initEditer();
		return true;
	}

	@Override
	public void initView() {
		rightEditBtn = (TextView) this.mTitleView
				.findViewById(R.id.fav_right_editer);
		rightEditBtn.setOnClickListener(this);
		rightEditBtn.setVisibility(View.VISIBLE);
		rightEditBtn.setBackgroundResource(R.drawable.edit);
			mImageFetcher = new ImageFetcher(mMyAppContext, 150,80);
			mImageFetcher.setLoadingImage(R.drawable.default_img);
			mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
			// The adapter starts with an empty list; onResume fills it. mAdapter and
			// favoritesAdapter are the same object.
			mAdapter = favoritesAdapter = new FavoritesListViewAdapter124(this,
					new ArrayList<Data>(), mImageFetcher);



		listView = (ListView) findViewById(R.id.favorites_news_listview);
		listView.setOnItemClickListener(this);
		// Transparent footer as tall as the bottom bar, so the last row can scroll clear of the
		// bar.
		TextView textView=new TextView(mActivity);
		textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getBottomHeight()));
		textView.setBackgroundColor(0);
		listView.addFooterView(textView);
		// Stores the empty view in the field that onResume's task shows and hides.
		listView.setEmptyView(empty=findViewById(R.id.empty_view));
		listView.setAdapter(favoritesAdapter);
		listView.setOnItemLongClickListener(this);
			View back = mTitleView.findViewById(R.id.back);
			setBackgroundResource(back, R.drawable.back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(getBackButtonClickListener());


	}

}
