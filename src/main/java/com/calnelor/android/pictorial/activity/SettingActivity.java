/*
 * Builds the settings screen: the app's version name and a list whose three entries open
 * favourites, clear caches after a confirmation, or open feedback. Clearing runs in CleanCache,
 * which shows a blocking progress dialog, empties the image cache and app cache directory, cookies
 * and stored tokens, then toasts and closes the dialog; onDestroy cancels a running task.
 */
package com.calnelor.android.pictorial.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.util.AsyncTask;
import com.calnelor.android.pictorial.util.AuthoSharePreference;
import com.calnelor.android.pictorial.util.FileUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.File;

public class SettingActivity extends BaseActivity {
  public ListView mListview;
  CleanCache cleanCache;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
  }
  @Override
  public void initView() {
    // A failure reading the package info is only logged and leaves the label unchanged.
    try {
      TextView textView = (TextView) findViewById(R.id.versionname);
      textView.setText("版本号：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (Exception e) {
      YokaLog.e(e);
    }
    mListview = (ListView) findViewById(R.id.listview);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.setting_list_item, android.R.id.text1,new String[] { "我的收藏", "清除缓存","意见反馈"});

    mListview.setAdapter(adapter);
    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of the three strings in the adapter above.
        switch (position) {
          case 0:
            UIUtil.startActivity(mActivity, new Intent(SettingActivity.this, NewsFavoritesActivity.class));
            break;
          case 1:
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
            alertBuilder.setMessage(R.string.dialog_clean_cache);
            alertBuilder.setPositiveButton(R.string.dialog_positive_confirm_button, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // cleanCache keeps the latest task so onDestroy can cancel it.
                cleanCache = new CleanCache();
                cleanCache.execute();
              }
            });
            alertBuilder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            alertBuilder.create().show();
            break;
          case 2:
            UIUtil.startActivity(mActivity, new Intent(SettingActivity.this, FeedbackActivity.class));
            break;
        }
      }
    });
    initBottomBar();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(cleanCache!=null) cleanCache.cancel();
  }


  /**
   * Uses the AsyncTask from the app's util package, not the platform one.
   */
  private class CleanCache extends AsyncTask<Void, Void, Void>{

    ProgressDialog pdialog;
    @Override
    protected void onPreExecute() {
      pdialog = new ProgressDialog(mActivity);
      pdialog.setMessage(getString(R.string.progress_bar_clean_cache_message));
      pdialog.setTitle(getString(R.string.progress_bar_clean_cache_title));
      // The user cannot dismiss the dialog; only onPostExecute closes it.
      pdialog.setCanceledOnTouchOutside(false);
      pdialog.setCancelable(false);
      pdialog.show();
    }
    @Override
    protected Void doInBackground(Void... params) {
      // A failure in either deletion is logged and the remaining steps still run.
      try {
        new ImageFetcher(mActivity, Integer.MAX_VALUE).clearCacheInternal();
        FileUtil.deletE(new File(ImageCache.getAppCacheDir(mActivity)), false);
      } catch (Exception e) {
        YokaLog.e(e);
      }
      // Cookie and Weibo token clearing is posted to mHandler rather than run on this background
      // thread.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          CookieSyncManager.createInstance(mActivity);
          CookieManager cookieManager = CookieManager.getInstance();
          cookieManager.removeAllCookie();
          cookieManager.setAcceptCookie(true);
          cookieManager.removeSessionCookie();
          CookieSyncManager.getInstance().sync();
          AccessTokenKeeper.clear(mActivity);
        }});

      // Clears the stored offer data in AuthoSharePreference as the last step before the result.
      AuthoSharePreference.clearOffer(mActivity);
      return null;
    }
    @Override
    protected void onPostExecute(Void result) {
      ShowTools.toast("清除成功");
      pdialog.cancel();
    }

  }
}
