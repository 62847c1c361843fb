/*
 * Stores and reads sign-in token strings in one private SharedPreferences file, with one static
 * helper per key. Each put commits synchronously on the calling thread and returns whether the
 * write succeeded. Each get returns an empty string when the key was never stored, and clearOffer
 * wipes every key in the file at once.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class AuthoSharePreference {
	
	private static final String SHAREPREFERENCE_NAME = "AuthoSharePreference";

	private static final String KEY_UID  = "uid";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES = "expires_in";
	private static final String KEY_REMIND = "remind_in";

	private static final String QQ_KEY_TOKEN = "qq_token";
	private static final String QQ_KEY_SECRET = "qq_secret";
	private static final String QQ_KEY_VERIFIER = "qq_verifier";
	
    public static boolean putToken(Context context,String token){
        // The file is opened on each call, and the framework keeps one shared instance per name,
        // so a later get sees this value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TOKEN, token);
        return editor.commit();
    }
	
	public static boolean putQQToken(Context context,String token){
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(QQ_KEY_TOKEN, token);
		return editor.commit();
	}
	
	public static boolean putQQsecret(Context context,String secret){
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(QQ_KEY_SECRET, secret);
		return editor.commit();
	}

	public static boolean putQQVerifier(Context context,String verifier){
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(QQ_KEY_VERIFIER, verifier);
		return editor.commit();
	}	
	
    public static boolean clearOffer(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        // clear drops every entry of this file, both the plain and the QQ values, in one commit.
        editor.clear();
        return editor.commit();
    }	
	
    public static String getQQVerifier(Context context){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHAREPREFERENCE_NAME, 0);
        // A missing key yields an empty string, so callers cannot tell an absent verifier from a
        // stored empty one.
        return sharedPreferences.getString(QQ_KEY_VERIFIER, "");    	
    }
	
    public static String getQQsecret(Context context){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHAREPREFERENCE_NAME, 0);
        return sharedPreferences.getString(QQ_KEY_SECRET, "");
    }
     
    public static String getQQToken(Context context){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHAREPREFERENCE_NAME, 0);
        return sharedPreferences.getString(QQ_KEY_TOKEN, "");
    }
    
    public static String getToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHAREPREFERENCE_NAME, 0);
        return sharedPreferences.getString(KEY_TOKEN, "");
    }
    
}
