/*
 * Backs a list of favourite items whose row data is a JSON string on each `Data`. In edit mode
 * each row shows a checkbox and a lock marker. `checkedLists` holds the ids picked with the
 * checkboxes. `locklist` holds the locked ids, rebuilt from boolean "flag_favourite_<id>" entries
 * in a private preferences file and written back to it whenever locks change. Checkbox clicks
 * update the selection and redraw the list, and each row bind then tells `ChangeStateListener`
 * when the checked count has changed. Deleting removes checked, unlocked ids from
 * `NewsFavoritesDB` and reloads the list from it.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.bean.DeviceInfo;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.database.NewsFavoritesDB;
import com.calnelor.android.pictorial.util.DeviceInfoUtil;
import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pulltorefresh.AmazingAdapter;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListViewAdapter124 extends AmazingAdapter implements
		View.OnClickListener {

	/**
	 * When true, `getAmazingView` shows the checkbox and lock marker; setting it alone does not
	 * redraw rows.
	 */
	private boolean editerStateMark = false;

	private ArrayList<Data> dataList; // 所有的gallery item 对象

	private LayoutInflater layoutInflater;

	private Context context;

	public SharedPreferences sp;

	private DeviceInfo deviceInfo; // 设别信息

	/**
	 * Ids come from `Data.getId()` when added, but `getAmazingView` tests membership with the JSON
	 * "id" field.
	 */
	public ArrayList<Integer> checkedLists; // 存放选中的状态

	/**
	 * Each id here has its preference flag set to true; `changeLockState` and `deleteAllChecked`
	 * keep the two in step.
	 */
	public ArrayList<Integer> locklist;// 锁定的列表(所有的,不只是选中的)

   ImageFetcher fetcher;

	/**
	 * 当checkbox的状态发生改变时通知
	 */
	private ChangeStateListener listener;

	public static class ViewHolder {
		public ImageView image;

		public TextView shortTitle;

		public TextView date;

		public TextView summary;

		public CheckBox imageCheckBox; // 用于编辑(删除)
		public View lock;

	}

	/**
	 * 构造函数
	 * 
	 * @param localContext
	 * @param data
	 */
	public FavoritesListViewAdapter124(Context localContext,
			ArrayList<Data> data, ImageFetcher fetcher) {
		// This preferences file holds only the per-id lock flags read and written by this adapter.
		sp = localContext.getSharedPreferences("YokaSP_Favourite_Flag",
				Context.MODE_PRIVATE);
		this.context = localContext;
		this.dataList = data;
		layoutInflater = LayoutInflater.from(localContext);
		deviceInfo = DeviceInfoUtil.getDeviceInfo(localContext);

		// Both fields are still null at this point, so both lists are always created here.
		if (checkedLists == null) {
			checkedLists = new ArrayList<Integer>();
		}
		if (locklist == null) {
			locklist = new ArrayList<Integer>();
		}
		if (data != null && data.size() > 0) {
			for (Data tdata:data) {
				// If parsing fails, the error is logged and the empty object is kept, so that item
				// has no id to look up.
				JSONObject pages_first_object = new JSONObject();
				try {
					pages_first_object = new JSONObject(tdata.getJson()) ;
				} catch (JSONException e) {
					YokaLog.e(e);
				}

				// For id 42 the key is "flag_favourite_42"; a missing key counts as unlocked.
				boolean flag = sp.getBoolean(
						"flag_favourite_" + pages_first_object.optString("id"),
						false);
				if (flag) {
					int id = pages_first_object.optInt("id");
					locklist.add(id);
				}
			}
		}
		this.fetcher = fetcher;
	}

	/**
	 * Replaces the list, drops the selection, notifies the listener and rebuilds `locklist`; it
	 * does not call `notifyDataSetChanged`.
	 */
	public void setContent(ArrayList<Data> cContent) {
		this.dataList = cContent;
		// 清除缓存，避免状态混乱
		clearCache();
		if (listener != null) {
			listener.stateNotify();
		}
		// Cleared first so that locks on items from the previous content are not carried over.
		if (locklist != null) {
			locklist.clear();
		}
		if (dataList != null && dataList.size() > 0) {
			for (Data tdata:dataList) {
				JSONObject pages_first_object = new JSONObject();
				try {
					pages_first_object = new JSONObject(tdata.getJson()) ;
				} catch (JSONException e) {
					YokaLog.e(e);
				}

				boolean flag = sp.getBoolean(
						"flag_favourite_" + pages_first_object.optString("id"),
						false);
				if (flag) {
					int id = pages_first_object.optInt("id");
					locklist.add(id);
				}
			}
		}

	}

	// 清除缓存，避免同页数据的重用
	public void clearCache() {
		// Assigns a fresh list; `counter` is not reset here, so the next bind still compares
		// against the old count.
		checkedLists = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		if (dataList != null && dataList.size() > 0) {
			return dataList.size();
		} else {
			return 0;
		}
	}
	/**
	 * 	返回checkedLists的数量
	 * */
	public int getCheckedCount() {
		if (checkedLists != null && checkedLists.size() > 0) {
			return checkedLists.size();
		} else {
			return 0;
		}
	}

	@Override
	public Data getItem(int position) {
		// Null when the list is null or empty; otherwise `ArrayList.get` throws for a position out
		// of range.
		if (dataList != null && dataList.size() > 0) {
			return this.dataList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 清空
	 */
	public void clear() {
		if (dataList != null && dataList.size() > 0) {
			for (Data data : dataList) {
			}
			dataList.clear();
		}
	}

	/**
	 * 删除选中的收藏项,但是不能删除锁定项
	 * */
	public void deleteAllChecked() {
		// Locked ids are skipped but still lose their check. Example: checked [3,5] with 5 locked
		// deletes only 3, and afterwards nothing is checked.
		if (checkedLists.size() != 0) {
			NewsFavoritesDB favDb = NewsFavoritesDB.getInstance(context);
			for (int i = 0; i < checkedLists.size(); i++) {
				if (!locklist.contains(checkedLists.get(i))) {
					Integer t = checkedLists.get(i);
					favDb.deleteData(t);
					sp.edit().putBoolean("flag_favourite_" + t, false)
							.commit();
				}
			}
			favDb.commit();
			checkedLists.clear();
			// The list is replaced from the database after the commit, so the rows reflect what
			// was stored.
			dataList = favDb.fetchAllDatasDES();
			favDb.close();
			notifyDataSetChanged();
		}
	}

	/**
	 * 全选和取消全选的操作(操作checkboxlist)
	 * */
	public void changeCheckedState() {
		// Compares only the sizes. With 3 items, 3 checked clears all; 2 checked selects all 3.
		if (checkedLists.size() == dataList.size()) {
			checkedLists.clear();
		} else {
			checkedLists.clear();
			for (int i = 0; i < dataList.size(); i++) {
				checkedLists.add((Integer) dataList.get(i).getId());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 比较是否包含其中元素
	 * 
	 * @param list1
	 *            ,list2
	 * */
	public boolean listContain(ArrayList<Integer> list1,
			ArrayList<Integer> list2) {
		// True as soon as one element of `list1` is found in `list2`; an empty `list1` gives
		// false.
		boolean flag = false;
		for (Integer item : list1) {
			if (list2.contains(item)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 改变选中项的锁定状态，参数是锁定或解锁，有改动时返回切换后的状态文字
	 * */
	public String changeLockState(String lockstate) {
		// 只要有一个其中一项没锁定就执行锁定操作
		boolean changestate = false;
		// Locking adds each checked id not yet locked and persists it. Example: checked [1,2],
		// locked [2] locks 1 and returns "解锁". If nothing changes, the argument is returned
		// unchanged.
		if ("锁定".equals(lockstate)) {
			for (Integer item : checkedLists) {
				if (!locklist.contains(item)) {
					locklist.add(item);
					sp.edit().putBoolean("flag_favourite_" + item, true)
							.commit();
					changestate = true;
				}
			}
			if (changestate)
				lockstate = "解锁";
		} else {
			int length = locklist.size();
			// Matches are gathered first, so that the indexed loop over `locklist` is not shifted
			// by removals.
			ArrayList<Integer> deletelist = new ArrayList<Integer>();
			for (int i = 0; i < length; i++) {
				if (checkedLists.contains(locklist.get(i))) {
					deletelist.add(locklist.get(i));
					changestate = true;
				}
			}
			for (Integer item : deletelist) {
				// An `Integer` argument selects `remove(Object)`, which removes the id value
				// rather than an index.
				locklist.remove(item);
				sp.edit().putBoolean("flag_favourite_" + item, false).commit();
			}
			if (changestate)
				lockstate = "锁定";
		}
		return lockstate;
	}

	public void onClick(View v) {
		CheckBox cb = ((CheckBox) v);
		// The tag is the row position set in `getAmazingView`.
		Data item = dataList.get((Integer) cb.getTag());
		int id = item.getId();
		if (cb.isChecked()) {
			if (!checkedLists.contains(id)) {
				checkedLists.add(id);
			}
		} else {
			for (int i = 0; i < checkedLists.size(); i++) {
				if (checkedLists.get(i) == id) {
					checkedLists.remove(i);
				}
			}
		}
		// 回调函数--通知
		if (listener != null) {
			// The redraw runs `getAmazingView`, which compares the count with `counter` and calls
			// `stateNotify`.
			if (checkedLists.size() != counter) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * 通知点击了checkbox的侦听器
	 */
	public void setChangeListener(ChangeStateListener listener) {
		this.listener = listener;
	}

	public interface ChangeStateListener {
		public void stateNotify();
	}

	/**
	 * 新增状态：设置编辑状态，用以切换listview item的checkbox显隐性
	 */
	public void setEditerState(boolean b) {
		editerStateMark = b;
	}

	/**
	 * The last checked count reported to the listener; used to report only when the count changes.
	 */
	private int counter = 0;

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The row JSON is parsed again on every bind; a parse failure leaves an empty object.
		Data item = dataList.get(position);
		JSONObject data=new JSONObject();
		try {
			data = new JSONObject(item.getJson());
		} catch (JSONException e) {
			YokaLog.e(e);
		}
		// A new row is inflated only when there is no recycled view; recycled rows reuse the
		// `ViewHolder` stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.layout_favorites_listview_item_124, null);

			holder.image = (ImageView) convertView
					.findViewById(R.id.fav_thum_image);
			holder.shortTitle = (TextView) convertView
					.findViewById(R.id.fav_short_title);
			holder.date = (TextView) convertView.findViewById(R.id.fav_date);
			holder.summary = (TextView) convertView
					.findViewById(R.id.fav_summary);
			holder.imageCheckBox = (CheckBox) convertView
					.findViewById(R.id.fav_checkbox);
			holder.lock = convertView
					.findViewById(R.id.fav_lock_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 如果正在编辑，则显示CheckBox并设置监听器
		 */
		if (editerStateMark) {
			holder.imageCheckBox.setVisibility(View.VISIBLE);
			// The position tag lets `onClick` find the row's `Data`.
			holder.imageCheckBox.setTag(position);
			holder.imageCheckBox.setOnClickListener(this);
			if (checkedLists.contains(data.optInt("id"))) {
				holder.imageCheckBox.setChecked(true);
			} else {
				holder.imageCheckBox.setChecked(false);
			}
			if (locklist.contains(data.optInt("id"))) {
				holder.lock.setVisibility(View.VISIBLE);
			} else {
				holder.lock.setVisibility(View.GONE);
			}
		} else {
			// `INVISIBLE` keeps the space for the controls, so rows keep their layout outside edit
			// mode.
			holder.imageCheckBox.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
		}
		// 回调函数--通知
		if (listener != null) {
			// Only a change in the count triggers `stateNotify`, once per change rather than once
			// per row.
			if (checkedLists.size() != counter) {
				counter = checkedLists.size();
				listener.stateNotify();
			}
		}

		// 设置图片显示
		fetcher.loadImage(
				Url.getComressUrl(data.optString("image"), DisplayUtil.dipToPixel(94.0f)),
				holder.image);
		
		// 设置小标题显示
		String shortTitle = data.optString("title");
		// Falls back to "longtitle" when "title" is empty.
		if (!TextUtils.isEmpty(shortTitle)) {
			holder.shortTitle.setText(shortTitle);
		} else {
			holder.shortTitle.setText(data.optString("longtitle"));
		}
		// 设置日期显示
		String date = data.optString("time");
		// An empty "time" leaves the date text as it was, including on a recycled row.
		if (!TextUtils.isEmpty(date)) {
			holder.date.setText(date);
		}
		// 设置摘要显示
		StringBuilder summary = new StringBuilder();

		// The summary comes from the first page with non-blank content. Line breaks and all
		// whitespace are removed, and the text is split on "[/img]". From each piece, the text
		// before "[img]" is kept, and pieces starting with "[img]" are dropped. Example: "ab
		// c[img]x.jpg[/img]def" gives "abcdef". Without pages the summary stays empty.
		JSONArray array = data.optJSONArray("pages");
		for (int idx = 0; array != null && idx < array.length(); idx++) {
			JSONObject obj = array.optJSONObject(idx);
			String content = obj.optString("content");

			if (StringUtils.isNotBlank(content)) {
				String[] cell = StringUtils.trim(StringUtils.deleteWhitespace(
						StringUtils.replaceEach(content, new String[] { "\r", "\n" },
								new String[] { "", "" }))).split("\\[/img\\]");
				for (String string : cell) {
					// The index is taken on a trimmed copy and the piece is trimmed too, so the
					// index lines up. An index of 0 drops the piece, and -1 appends the piece when
					// it is not blank.
					String _tString = string.trim();
					int index = _tString.indexOf("[img]");
					string = string.trim();
					if (index != 0) {
						if (index > 0) {
							summary.append(string.substring(0, index));
							continue;
						}
						if (StringUtils.isNotBlank(string))
							summary.append(string);
					}
				}
				break;
			}

		}
		holder.summary.setText(summary.toString().trim());

		return convertView;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {

	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

}
