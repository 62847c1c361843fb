/*
 * Displays one article, passed in as a JSON string extra, as a list whose rows are the article's
 * pages, with a header for title, time and source and a blank footer as tall as the bottom bar.
 * initView parses the article, records a page view, builds the list and then calls initBottomBar,
 * which reads the article's id to wire up the favourite toggle and the share popup. Tapping a page
 * image opens ImageDetailActivity for a result, and the URL it returns is looked up in allUrls to
 * set selection, which onResume scrolls to. Tapping page text or the menu toggles full screen.
 */
package com.calnelor.android.pictorial.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.bean.PVRequestParams;
import com.calnelor.android.pictorial.bean.ViewHolder;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.database.NewsFavoritesDB;
import com.calnelor.android.pictorial.network.ResultCallback;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.PVTracer;
import com.calnelor.android.pictorial.util.ShareUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pictorial.view.SelectPicPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictorialArticleActivity extends BaseActivity{
  public ListView mLv;
  JSONObject article;
  SelectPicPopupWindow menuWindow;
  /**
   * Filled by image taps with one entry per page, null for pages without an image, so an entry's
   * index equals its page index; each tap appends the whole set again, and indexOf only finds the
   * first copy.
   */
  List<String> allUrls = new ArrayList<String>();
  /**
   * True until the first changeFavoritesBtnText call, which keeps the initial icon setup from
   * showing a toast.
   */
  boolean isFirst = true;

  /**
   * List position to scroll to on resume; set from the viewer's result, where 0 is the header row.
   */
  int selection = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pictorialarticle);
  }
  /**
   * Returns the first [img]...[/img] body in pcontent, or null when pcontent is empty or has no
   * such pair. The lazy group stops at the first closing tag, so
   * "a[img]p.jpg[/img]b[img]q.jpg[/img]" yields "p.jpg".
   */
  public static String getUrl(String pcontent){
    String url = null;
    if(!TextUtils.isEmpty(pcontent)) {
      Pattern p = Pattern.compile("\\[img\\](.*?)\\[/img\\]");
      Matcher m = p.matcher(pcontent);
      if(m.find()){
        url = m.group(1);
      }
    }
    return url;
  }
  @Override
  public void initView() {
    mLv = (ListView) findViewById(R.id.listview);
    mLv.setOnScrollListener(this);
    mImageFetcher = new ImageFetcher(mMyAppContext,0,0);
    mImageFetcher.setImageFadeIn(true);
    mImageFetcher.setLoadingImage(R.drawable.default_img);
    mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    try{
      // A missing or invalid extra throws here and the catch below only logs it, leaving the list
      // without header or adapter.
      article = new JSONObject(getIntent().getStringExtra("jsonobject"));
      String phase = getIntent().getStringExtra("phase");
      PVTracer pvTracer = new PVTracer(mActivity);
      // Phase and id are sent as strings; a missing phase becomes "null" through the
      // concatenation.
      PVRequestParams pvrp = new PVRequestParams(phase+"",article.optInt("id")+"");
      pvTracer.tracePV(pvrp);
      YokaLog.d("PictorialArticleActivity--->","调用统计  期号："+phase+" 文章： "+article.optInt("id"));
      View header = View.inflate(this, R.layout.pictorialarticle_list_header, null);
      ((TextView) header.findViewById(R.id.txt_1)).setText(article.optString("title"));
      ((TextView) header.findViewById(R.id.txt_2)).setText(article.optString("time"));
      ((TextView) header.findViewById(R.id.txt_3)).setText(article.optString("source"));

      mLv.addHeaderView(header);
      // A blank footer as tall as the bottom bar pads the end of the list.
      View view = new View(mActivity);
      AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getBottomHeight());
      view.setLayoutParams(layoutParams);
      mLv.addFooterView(view);
      mLv.setAdapter(mAdapter = new ContentAdapter(article.optJSONArray("pages"), this));
    }catch (Exception e) {
      YokaLog.e(e);
    }

    // Runs after article is set, since the bottom bar keys favourites and sharing on the article's
    // id.
    initBottomBar();
  }

  /**
   * Sets the favourite icon from whether id is stored in NewsFavoritesDB, so it must run after the
   * database change. Except on the first call it also toasts the outcome: success for a stored
   * row, cancel for a missing one.
   */
  private void changeFavoritesBtnText(int id){
    Data data =  NewsFavoritesDB.getInstance(mActivity).fetchDataById(id);
    ImageView img2 = (ImageView)mBottomLayout2.findViewById(R.id.img_2);
    if(data!=null){
      setImageResource(img2, R.drawable.icon_cancel_favorite);
      if(!isFirst){
        ShowTools.toast("收藏成功");
      }
    }else{
      setImageResource(img2, R.drawable.icon_favorite);
      if(!isFirst){
        ShowTools.toast("取消成功");
      }
    }
    isFirst = false;
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    super.onScrollStateChanged(absListView,scrollState);
  }


  @Override
  public void initBottomBar() {
    super.initBottomBar();
    final NewsFavoritesDB favoritesDb = NewsFavoritesDB.getInstance(mActivity);
    ImageView img3 = (ImageView)mBottomLayout3.findViewById(R.id.img_3);
    setImageResource(img3, R.drawable.icon_share);
    // id is read once here and used by every listener below.
    final int id = article.optInt("id");
    changeFavoritesBtnText(id);
    mBottomLayout2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A stored favourite is removed; when its SharedPreferences flag is set, only after the
        // user confirms in a dialog, which also clears the flag.
        if(favoritesDb.fetchDataById(id)!=null){
          final SharedPreferences sp =  getSharedPreferences("YokaSP_Favourite_Flag", Context.MODE_PRIVATE);
          boolean flag = sp.getBoolean("flag_favourite_"+id,false);
          if(flag==false){
            favoritesDb.deleteData(id);
            changeFavoritesBtnText(id);
          }else{
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
            alertBuilder.setMessage(R.string.dialog_cancel_favourite);
            alertBuilder.setPositiveButton(R.string.dialog_positive_confirm_button, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                favoritesDb.deleteData(id);
                sp.edit().putBoolean("flag_favourite_"+id, false).commit();
                changeFavoritesBtnText(id);
                dialog.dismiss();
              }
            });
            alertBuilder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            alertBuilder.create().show();
          }
        }else{
          ArrayList<Data> list = favoritesDb.fetchAllDatasASC();
              // New favourites are refused once the table holds 200 or more rows.
              if (list != null && list.size() >= 200) {
                ShowTools.toast("您的收藏夹已满");
              } else {
                Data data = new Data();
                data.setId(id);
                data.setJson(PictorialArticleActivity.this.article.toString());
                favoritesDb.insertData(data);
                changeFavoritesBtnText(id);
              }
        }
      }
    });
    // Shared by the four popup buttons: it closes and drops the popup, stops when NetworkUtil
    // reports no network, and otherwise sends the article wrapped in a Data to the share path
    // chosen by the button id.
    final View.OnClickListener click =new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        if(menuWindow!=null){
          menuWindow.dismiss();
        }
        menuWindow = null;
        if(NetworkUtil.checkNetInUI(mActivity)){
          Data data = new Data();
          data.setId(id);
          data.setJson(PictorialArticleActivity.this.article.toString());
          switch (v.getId()) {
            case R.id.btn_1:
              ShareUtil.checkWeiboAuth(1,new Intent(mActivity,ShareActivity.class).putExtra("source", 1).putExtra("data",data).putExtra("ui", 1),mActivity);
              break;
            case R.id.btn_4:
              ShareUtil.checkWeiboAuth(0,new Intent(mActivity,ShareActivity.class).putExtra("source", 0).putExtra("data",data).putExtra("ui", 1),mActivity);
              break;
            case R.id.btn_2:
              WeixinUtil.sendToWeiXin(mActivity, null, data ,false,1);
              break;
            case R.id.btn_3:
              WeixinUtil.sendToWeiXin(mActivity, null, data ,false,0);
              break;
          }
        }
      }
    };
    // Each tap makes a new popup centred on the root view; click clears menuWindow again.
    mBottomLayout3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        menuWindow = new SelectPicPopupWindow(PictorialArticleActivity.this,click);
        menuWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
      }
    });
  }

  /**
   * Adapter over the article's pages array; each page's content is plain text or text with an
   * [img] tag, and width and height give the picture's size.
   */
  private class ContentAdapter extends JsonAdapter implements View.OnClickListener {
    /**
     * Screen width less 10 dp on each side and one more pixel; on a 720 px wide screen at 2 px per
     * dp that is 720 - 40 - 1 = 679.
     */
    final int maxImageW = DisplayUtil.getDeviceWidthHeight()[0]-DisplayUtil.dipToPixel(10)*2 -1;
    public ContentAdapter(JSONArray jsonArray, Context mContext) {
      super(jsonArray, mContext);
    }
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
      JSONObject item = getItem(position);
      int pw = item.optInt("width");
      int ph = item.optInt("height");
      if (convertView == null) {

        ViewHolder vh = new ViewHolder();
        convertView = mInflater.inflate(R.layout.pictorialarticle_list_item, parent,false);
        vh.txt_1 = (TextView) convertView.findViewById(R.id.txt_1);
        vh.txt_2 = (TextView) convertView.findViewById(R.id.txt_2);
        vh.img_1 = (ImageView) convertView.findViewById(R.id.img_1);
        vh.reserve = convertView.findViewById(R.id.l_layout_1);
        convertView.setTag(vh);
      }
      ViewHolder vh = (ViewHolder) convertView.getTag();
      // default minimum size when the page gives no image dimensions
      int w = 300;
      int h = 50;
      // Known sizes are capped at maxImageW with the aspect ratio kept: a 1000 x 500 page with
      // maxImageW 679 gives w 679 and h 679 / 2.0 = 339 after truncation.
      if(pw>0&&ph>0){
        if(pw>=maxImageW){
          w = maxImageW;
        }else{
          w = pw;
        }
        h = (int) ((float)w/((float)pw/ph));
      }
      vh.reserve.setMinimumHeight(h);
      vh.reserve.setMinimumWidth(w);
      final String pcontent = item.optString("content");

       final String url = getUrl(pcontent);
      // Only content with an http URL shows the picture; any other content, including a tag whose
      // body does not start with http, is shown whole as text.
      if(!TextUtils.isEmpty(url) && url.startsWith("http")){
        vh.img_1.setVisibility(View.VISIBLE);
        mImageFetcher.loadImage(Url.getComressUrl(url,maxImageW), vh.img_1);
        // txt1 is the text before the first [img] and txt2 the text after the first [/img], 6
        // being that tag's length; each is hidden when empty.
        String txt1 = pcontent.subSequence(0,pcontent.indexOf("[img]")).toString();
        String txt2 = pcontent.substring(pcontent.indexOf("[/img]")+6);
        if(TextUtils.isEmpty(txt1)){
          vh.txt_1.setVisibility(View.GONE);
        }else{
          vh.txt_1.setText(txt1);
          vh.txt_1.setVisibility(View.VISIBLE);
        }
        if(TextUtils.isEmpty(txt2)){
          vh.txt_2.setVisibility(View.GONE);
        }else{
          vh.txt_2.setText(txt2);
          vh.txt_2.setVisibility(View.VISIBLE);
        }
        // Collects every page's image URL in page order for the viewer. position is the index in
        // urls of the first image that equals the tapped one, and -1 if none does.
        vh.reserve.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(mContext, ImageDetailActivity.class);
            ArrayList<String> urls = new ArrayList<String>();
            int position = -1;
            for(int i = 0;i<getCount();i++){
              String urltemp = getUrl(getItem(i).optString("content"));
              if(urltemp!=null){
                urls.add(urltemp);
              }
              if(position==-1&&url.equals(urltemp)){
                position = urls.size()-1;
              }
              allUrls.add(urltemp);
            }
            intent.putExtra("urls", urls);
            intent.putExtra("position", position);
            Data data =new Data();
            data.setId(article.optInt("id"));
            data.setJson(article.toString());
            intent.putExtra("data",data);
            // Request code 0 brings the viewer's result back to the else branch of
            // onActivityResult.
            UIUtil.startActivityForResult(mActivity, intent,0);
          }});
      }else{
        // A recycled row may still hold an image row's listener.
        vh.reserve.setOnClickListener(null);
        vh.img_1.setVisibility(View.GONE);
        vh.txt_1.setText(pcontent);
        vh.txt_1.setVisibility(View.VISIBLE);
        vh.txt_2.setVisibility(View.GONE);
      }
      // Text taps on every row go to this adapter's onClick, which toggles full screen.
      vh.txt_1.setOnClickListener(this);
      vh.txt_2.setOnClickListener(this);
      return convertView;
    }
    @Override
    public void onClick(View v) {
      toggleFullScreenOrNot();
    }
  }
  @Override
  public void clickMenu() {
    super.clickMenu();
    toggleFullScreenOrNot();
  }
  @Override
  public void onResume() {
    super.onResume();
    // onActivityResult runs before onResume when returning, so this scrolls to the row it chose.
    mLv.setSelection(selection);
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Shuts the shared OAuthV1Client HTTP client's connection when the activity is destroyed.
    OAuthV1Client.getQHttpClient().shutdownConnection();
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 with result code 1 carries an "oauth" extra; ShareUtil.accessToken exchanges
    // it and the callback opens ShareActivity with source 1 and the resulting OAuthV1.
    if(requestCode==1){
      if(resultCode==1){
        final OAuthV1 oAuth = (OAuthV1)data.getExtras().getSerializable("oauth");
        ShareUtil.accessToken(oAuth,mActivity,new ResultCallback() {
          @Override
          public void handlerResult(Object result) {
            final Data d = new Data();
            d.setId(article.optInt("id"));
            d.setJson(article.toString());
            mActivity.startActivity(new Intent(mActivity,ShareActivity.class).putExtra("source", 1).putExtra("data",d).putExtra("ui", 1).putExtra("oauth", (OAuthV1)result));
          }
        });
      }
    }else{
      if(data!=null){
        // The allUrls index plus one for the header row gives the list position: an image on page
        // 2 maps to position 3, and an unknown URL gives -1 + 1 = 0, the header.
        selection = allUrls.indexOf(data.getStringExtra("url"))+1;
      }
    }
  }
}
