/*
 * Helpers for turning server timestamps into display strings, rounding fractions, mapping numeric
 * weather types to an icon resource and a description, and checking picture URLs, plus shared
 * string keys, counts and endpoint URLs. The date methods all share the pattern "yyyy-MM-dd
 * HH:mm:ss", and getDate calls getCurrnetDate so that "now" is read through that same pattern.
 * getWeatherImgFromType looks up its drawable through the application Context that
 * MyApplication.getContext() returns, so it must run only after that Context is available.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;

import com.calnelor.android.pictorial.MyApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	public final static String BUILDING_ID = "building_id";
	public final static String COMMENTS_REPLY_COUNT = "reply_count";
	public final static String RANK_COMMENTS_SOURCE = "rank_comments_source";
	public final static String COMMENT_COLUMN_ID = "comment_column_id";
	public final static String ALREADY_VOTE = "already_vote";
	public final static String TOP_COMMENTS_CONTENT = "top_comments_content";
	public final static String TOP_COMMENTS_SOURCE = "top_comments_source";
	public final static String HOT_COMMENT = "hot";
	public final static String NEW_COMMENT = "new";
	public final static String IS_TOPIC = "is_topic";
	public final static String COMMENT_TYPE = "comment_type";
	public final static int HEAD_TYPE = 0;
	public final static int NONHEAD_TYPE = 1;
	public final static int TOPIC_TYPE = 2;
	public final static int maxBuildingNum = 10;
	public final static int HotCommentsNum = 5;
	public final static int LatestCommentsNum = 5;
	public final static int LatestCommentsNumInOriginal = 10;
	public final static int PAGE_UP_TYPE = 1;
	public final static int PAGE_DOWN_TYPE = 2;

	public final static String PHOTOSETLISTURL = "http://c.3g.163.com/photo/api/list/0096/4GJ60096";
	public final static String PHOTOSETINFOURL = "http://c.3g.163.com/photo/api/set/0096/";

	public final static String PHOTOSETNEWLISTURL = "http://c.3g.163.com/photo/api/newlist/0096/4GJ60096/";
	public final static String PHOTOSETMORELISTURL = "http://c.3g.163.com/photo/api/morelist/0096/4GJ60096/";

	public static final int perTimeNumber = 20;

	public final static String FEEDBACKURL = "http://3g.163.com/bbs/bbs_news/3g/feedback.do";
	public final static String SHARETOMICROBLOG = "http://api.t.163.com/statuses/update.json";

	public static String imageResize_Url = "http://s.cimg.163.com/i/";
	public static String voteList_url = "http://c.3g.163.com/nc/vote/init/list.html";
	public static String voteOld_url = "http://c.3g.163.com/nc/vote/result/";
	public static String voteSubmit_Url = "http://vote.3g.163.com/vote2/mobileVote.do?vote";
	public final static String VOTE = "vote";
	public final static String VOTE_ID = "vote_id";
	public final static String TOPIC = "attitude";
	public final static String VOTE_ID_LIST = "voteidlist";
	public final static String VOTE_QUESTION = "question";
	public final static String VOTE_IMGSRC = "imgsrc";
	public final static String VOTE_DATE = "date";
	public final static String VOTE_DIGEST = "digest";
	public final static String VOTE_ITEM_LIST = "voteitem";
	public final static String VOTE_ITEM_NAME = "name";
	public final static String VOTE_ITEM_ID = "id";
	public final static String VOTE_ITEM_NUM = "num";

	public final static String TOPIC_TITLE = "title";
	public final static String TOPIC_PTIME = "ptime";
	public final static String TOPIC_SUBTITLE = "subtitle";
	public final static String TOPIC_IMGSRC = "imgsrc";
	public final static String TOPIC_URL = "url";
	public final static String TOPIC_DOCID = "docid";
	public final static String topic_url = "http://c.3g.163.com/nc/article/attitude/";
	public final static String topic_url_detailpage = "http://c.3g.163.com/nc/article/";

	public final static String XURL = "http://reg.163.com/logins.jsp";

	public final static String GETPUSHSERVERURL= "http://c.3g.163.com/push/register/"; 
	public static final String PUSHURL = "http://203.0.113.1:8089/push/";
	public final static String TIEFLOORSHORTURL = "http://webshot.ws.126.net/";
	public final static String TIEURL = "http://comment.news.163.com/";

	public final static String NEWSCLIENTSOURCE = "<a href=\"http://m.163.com/newsapp/\">\u7f03\u621e\u69d7Android\u93c2\u4f34\ufffd";

	public final static String userAgent = "NTES Android";

	/**
	 * The suffix check is case-sensitive, so "photo.JPG" returns false, and a query string after
	 * the extension also gives false; a null strUrl throws NullPointerException.
	 */
	public static boolean isExactPicUrl(String strUrl) {
		if (strUrl.endsWith(".jpg") || strUrl.endsWith(".gif")
				|| strUrl.endsWith(".png"))
			return true;
		return false;
	}

	/**
	 * Returns true only when date2 is strictly later than date1. Equal times, or either string
	 * failing to parse, give false.
	 */
	public static boolean compareDate(String date1, String date2) {
		boolean bigger = false;
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date dateCurrent = sdf.parse(date1);
			Date dateFlag = sdf.parse(date2);
			long milliseconds1 = dateCurrent.getTime();
			long milliseconds2 = dateFlag.getTime();
			if (milliseconds2 > milliseconds1) {
				bigger = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bigger;
	}

	/**
	 * The pattern is applied in the default locale and time zone; an invalid pattern throws
	 * IllegalArgumentException.
	 */
	public static String getCurrnetDate(String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		java.util.Date date = new java.util.Date();
		return df.format(date).toString();
	}

	public static String getCurrnetDate() {
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		java.util.Date date = new java.util.Date();
		return df.format(date).toString();
	}

	/**
	 * Builds a relative label: older than a day gives "yyyy-MM-dd", else "N小时前", "N分钟前" or "N秒前"
	 * (hours, minutes, seconds ago). Null or empty input, or an unparsable one, gives null.
	 */
	public static String getDate(String OldTime) {
		if (OldTime == null || "".equals(OldTime)) {
			return null;
		}
		String showTime = null;
		try {
			String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			java.util.Date dateOld = sdf.parse(OldTime);

			// Formatting now and parsing it back drops the milliseconds, so both times are in
			// whole seconds.
			String str = getCurrnetDate();
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			java.util.Date dateNow = df.parse(str);
			long time = dateNow.getTime();
			long timeOld = dateOld.getTime();
			// Example: old 10:00:00, now 12:30:15 gives 9015 s, so day 0, hour 2, and the label
			// "2小时前". When OldTime is ahead of now, every field is zero or negative, so only the
			// seconds branch can match, and only if the gap is a whole number of minutes;
			// otherwise the result is null.
			long gmillion = (time - timeOld) / 1000;
			long day = gmillion / 86400;
			long hour = gmillion % 86400 / 3600;
			long minute = gmillion % 3600 / 60;
			long second = gmillion % 60;
			if (day > 0) {
				SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
				showTime = myFmt2.format(dateOld);
			} else if (hour > 0) {
				showTime = String.valueOf(hour) + "小时前";
			} else if (minute > 0) {
				showTime = String.valueOf(minute) + "分钟前";
			} else if (second >= 0) {
				showTime = String.valueOf(second) + "秒前";
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return showTime;
	}

	/**
	 * Characters 11 to 16 of the full timestamp are "HH:mm", so a 14:05:33 time returns "14:05",
	 * hours and minutes only.
	 */
	public static String getHourSecond(Date d) {
		SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return myFmt2.format(d).substring(11, 16);

	}

	/**
	 * Returns a rounded fraction, not a percentage: 1/4 gives 0.25 and 1/3 gives 0.33; 0 when
	 * denom is 0.
	 */
	public static float getPercent(int nom, long denom) {
		float result = 0f;
		if (denom == 0) {
			return result;
		}
		float nd = (float) nom / (float) denom;
		// Locale.US forces a '.' separator, so Float.parseFloat can read the string even where the
		// default locale writes "0,25".
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		String s = df.format(nd);
		result = Float.parseFloat(s);

		return result;
	}

	// Maps a weather type to the drawable id of icon_weatherimg_1..5
	public static int getWeatherImgFromType(int nType) {
		// The switch has no cases for 4 to 11; those fall to the default of 1 and are then set to
		// 3 by the range check below. Any type outside 0 to 31 keeps index 1.
		int nIndex = -1;
		switch (nType) {
		case 0:
			nIndex = 1;
			break;
		case 1:
			nIndex = 2;
			break;
		case 2:
			nIndex = 2;
			break;
		case 3:
			nIndex = 3;
			break;
		case 12:
			nIndex = 3;
			break;
		case 13:
			nIndex = 4;
			break;
		case 14:
			nIndex = 4;
			break;
		case 15:
			nIndex = 4;
			break;
		case 16:
			nIndex = 4;
			break;
		case 17:
			nIndex = 4;
			break;
		case 18:
			nIndex = 2;
			break;
		case 19:
			nIndex = 3;
			break;
		case 20:
			nIndex = 5;
			break;
		case 21:
			nIndex = 3;
			break;
		case 22:
			nIndex = 3;
			break;
		case 23:
			nIndex = 3;
			break;
		case 24:
			nIndex = 3;
			break;
		case 25:
			nIndex = 3;
			break;
		case 26:
			nIndex = 4;
			break;
		case 27:
			nIndex = 4;
			break;
		case 28:
			nIndex = 4;
			break;
		case 29:
			nIndex = 5;
			break;
		case 30:
			nIndex = 5;
			break;
		case 31:
			nIndex = 5;
			break;

		default:
			nIndex = 1;
			break;
		}

		// Example: type 7 first gets 1 from the default branch, then 3 here, so it shows
		// icon_weatherimg_3.
		if ((nType > 3) && (nType < 12)) {
			nIndex = 3;
		}
		// getIdentifier returns 0 if no drawable with that name exists in the package, so callers
		// get 0 rather than an exception.
		Context mCtx = MyApplication.getContext();
		String uri = "icon_weatherimg_" + nIndex;
		return mCtx.getResources().getIdentifier(uri, "drawable", mCtx.getPackageName());
	}

	/**
	 * The table has 32 entries, so valid types are 0 to 31, the types that have an icon. Any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getWeatherDecFromType(int nType) {
		String[] Weather = { "晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨", "雨加雪",
			"小雨", "中雨", "大雨", "暴雨", "大暴雨", "大暴雨", "阵雪", "小雪",
			"中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴", "小雨", "中雨", "大雨",
			"暴雨", "大暴雨", "小雪", "中雪", "大雪", "浮尘", "扬沙", "强沙尘暴" };
		return Weather[nType];
	}

}
