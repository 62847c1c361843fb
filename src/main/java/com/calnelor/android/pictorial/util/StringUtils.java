/*
 * Text helpers used across the app: Unicode escaping, blank and "null" checks, first-letter
 * grouping, size labels and colored spans. They also rewrite the size segment inside picture URLs
 * and store or load a Serializable object in a file. Every method is static and holds no shared
 * state. The three URL methods share the same underscore-and-hyphen pattern for the size part of a
 * file name. They return "" for empty input and for URLs without that segment, except that
 * getNewImageUrl then inserts one.
 */
package com.calnelor.android.pictorial.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static String native2Ascii(String str) {
		char[] chars = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			sb.append(char2Ascii(chars[i]));
		}
		return sb.toString();
	}
	
	/**
	 * True for null, empty, or only characters that trim() removes, such as spaces, tabs and
	 * newlines.
	 */
	public static boolean isBlank(String content) {
		if (TextUtils.isEmpty(content) 
				|| "".equalsIgnoreCase(content.trim())) {
			return true;
		}
		
		return false;
	}
	
	private static String char2Ascii(char c) {
		String rt;
		if (c > 255) {
			StringBuilder sb = new StringBuilder();
			sb.append("\\u");
			int j = (c >>> 8);
			String tmp = Integer.toHexString(j);
			if (tmp.length() == 1) sb.append("0");
			sb.append(tmp);
			j = (c & 0xFF);
			tmp = Integer.toHexString(j);
			if (tmp.length() == 1) sb.append("0");
			sb.append(tmp);
			rt = sb.toString();
		} else {
			rt = Character.toString(c);
		}
		
		return rt;
	}
	
	public static String getImageUrlByArg(String src, int setWidth, int setHeight, boolean isClipped){
		if (null == src|| src.length() == 0 ) {
			return "";
		}
		
		String returnSrc = "";
		// The greedy .* runs to the last underscore. In "a_100-80_8-15.jpg" the match is
		// "_100-80_", and width 200, height 150, clipped gives "a_200-150c_8-15.jpg".
		Pattern p = Pattern.compile("_\\d*-\\d*.*_");
		Matcher m = p.matcher(src);
		if (m.find()) {
			returnSrc = m.replaceFirst("_"+setWidth+"-"+setHeight+(isClipped?"c_":"_"));
		}

		return returnSrc;
	}
	
	public static String getImageUrlByArgAndQuality(String src, int setWidth, int setHeight, boolean isClipped, int imqQuality){
		if (null == src|| src.length() == 0 ) {
			return "";
		}
		
		String returnSrc = "";
		// The match must be followed by digits and a hyphen, which hold the quality. In
		// "a_100-80_8-15.jpg", width 200, height 150, quality 50, not clipped, gives
		// "a_200-150_50-15.jpg".
		Pattern p = Pattern.compile("_\\d*-\\d*.*_\\d*-");
		Matcher m = p.matcher(src);
		if (m.find()) {
			returnSrc = m.replaceFirst("_"+setWidth+"-"+setHeight+(isClipped?"c_":"_") + imqQuality + "-");
		}

		return returnSrc;
	}
	
	// Replaces the size segment of the url, or inserts one before the extension
	public static String getNewImageUrl(String src, int setWidth, int setHeight){
		if (null == src|| src.length() == 0 ) {
			return "";
		}
		
		String returnSrc = "";
		Pattern p = Pattern.compile("_\\d*-\\d*.*_");
		Matcher m = p.matcher(src);
		
		if (m.find()) {
			String tempStr = m.group();
			// Inside the matched segment, the first digit run after an underscore becomes the
			// width and the first after a hyphen becomes the height. For example, "_100-80_"
			// becomes "_200-150_".
			tempStr = tempStr.replaceFirst("(?<=_)([0-9]*)", setWidth+"").replaceFirst("(?<=-)([0-9]*)", setHeight+"");
			returnSrc = m.replaceFirst(tempStr);
		}else{
			// With no dot, or a dot only at position 0, nothing is inserted and "" is returned;
			// "a.jpg" becomes "a_200-150_8-15.jpg".
			int index = src.lastIndexOf('.');
			if (index > 0) {
				String fix = src.substring(index);
				src = src.substring(0, index);
				returnSrc = src + "_" + setWidth + "-" + setHeight + "_8-15" + fix;
			}
		}

		return returnSrc;
	}
	
	/**
	 * Null and empty input come back unchanged; only the exact text "null" is mapped to "".
	 */
	public static String null2Space(String data) {
		if (TextUtils.isEmpty(data)) {
			return data;
		}
		
		if (data.equals("null")) {
			return "";
		}
		
		return data;
	}
	
	/**
	 * Gives the uppercased first non-space character if it is an ASCII letter, else "#". For
	 * example, " bob" gives "B" and "9x" gives "#".
	 */
	public static String getAlpha(String str) {  
        if (str == null) {  
            return "#";  
        }  
  
        if (str.trim().length() == 0) {  
            return "#";  
        }  
  
        char c = str.trim().substring(0, 1).charAt(0);  
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");  
        if (pattern.matcher(c + "").matches()) {  
            return (c + "").toUpperCase();  
        } else {  
            return "#";  
        }  
    }  
	
	/**
	 * Any failure, including an object that is not Serializable, is caught and reported as false.
	 */
	public static boolean writeObject(Object o,
	        File f) {
		ObjectOutputStream os = null;
	    try {
	        os = new ObjectOutputStream(new
	                BufferedOutputStream
	                (new FileOutputStream(f)));
	        os.writeObject(o);
	        os.flush();
	        f.setLastModified
	                (System.currentTimeMillis());
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (os != null) {
	            try { os.close(); }
	            catch (IOException e) {
	            	e.printStackTrace();
	            }
	        }
	    }
	    return false;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T readObject(File f) {
		ObjectInputStream is = null;
		T t = null;
		try {
			is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
			t = (T) is.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return t;
	}
	
	/**
	 * A null text throws NullPointerException when its length is read.
	 */
	public static SpannableStringBuilder highlight(String text, int color) {
		return highlight(text, 0, text.length(), color);
	}
	
	public static SpannableStringBuilder highlight(String text, int startIndex, int endIndex, int color) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);  
        CharacterStyle cs = new ForegroundColorSpan(color);
        // The indices must lie within the text or setSpan throws. With EXCLUSIVE_EXCLUSIVE, text
        // inserted later at either edge is not colored.
        ssb.setSpan(cs, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return ssb;
	}
	
	public static String formatDownloadSize(long totalCount){
		String result = "";
		
		final int KB = 1024;
		final int MB = KB * KB;
		DecimalFormat df = new DecimalFormat("0.00");
		// Anything below 1 MB is shown in K: 512 gives "0.50K" and 1572864 gives "1.50M". The
		// default locale decides the decimal separator.
		if((totalCount / MB) > 0){
			result = df.format((double)(totalCount) / MB);
			result += "M";
		}else{
			result = df.format((double)(totalCount) / KB);
			result += "K";
		}
		return result;
	}
}
