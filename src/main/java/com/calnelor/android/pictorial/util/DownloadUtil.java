/*
 * Downloads images over HTTP into local files with Apache HttpClient. One overload asks a
 * compression service for a resized copy, picking the width from position, and saves it in the
 * image directory under the last path segment of the source URL; any failure is printed and the
 * method just returns. The other overload fetches a URL unchanged into a given path and records
 * success or failure as a boolean in shared preferences, keyed by that path. FetchEntranceAd reads
 * that flag to decide whether to download again. Each call creates its own client and always shuts
 * its connection manager down at the end.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calnelor.android.pictorial.constant.Directory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUtil {
	private static final String TAG = "DownloadUtil";
	
	/**
	 * Width sent in the width query parameter when position is 0.
	 */
	private static final int COMPRESS_CATEGORY_IMAGE_WIDTH = 250;
	/**
	 * Width sent for every other position.
	 */
	private static final int COMPRESS_DETAIL_IMAGE_WIDTH = 350;
	
	
	/**
	 * 通过压缩服务下载图片，position为0时使用分类图宽度，否则使用详情图宽度
	 */
	public static void downloadImage(String imageUrl,int position){
		StringBuffer sb = new StringBuffer();
		// The source URL is encoded with Uri.encode, so its own ?, & and = characters cannot split
		// the compression service's query string.
		sb.append("http://imagecdn.example/a.jpg?").append("imageurl").append("=").append(Uri.encode(imageUrl))
			.append("&").append("width").append("=");
		
		
		if(position == 0){
			sb.append(COMPRESS_CATEGORY_IMAGE_WIDTH);
		}else{
			sb.append(COMPRESS_DETAIL_IMAGE_WIDTH);
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		// The file name is everything after the last slash, so "img/a.jpg" becomes "a.jpg"; with
		// no slash, lastIndexOf gives -1 and the whole URL is used.
		int lastLeftSlashPosition = imageUrl.lastIndexOf("/");
		String imageName = imageUrl.substring(lastLeftSlashPosition + 1, imageUrl.length());
		String storePath = Directory.DIRECTORY_IMAGE + "/" + imageName;
		HttpGet httpGet = new HttpGet(sb.toString());
		
		try {
			HttpResponse response = null;
			try {
				// A network failure leaves response null, and the method returns at the null check
				// below; the outer finally still shuts the client down.
				response = httpClient.execute(httpGet);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (response == null) {
				return;
			}

			int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 skips writing, so no file is created or changed.
			if (HttpStatus.SC_OK == statusCode) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					File localFile = new File(storePath);
					FileOutputStream fos = null;
					try {
						// Opening the stream creates the file or truncates an existing one; if the
						// directory is missing it throws, and the method returns without writing.
						fos = new FileOutputStream(localFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					}
				
					InputStream is = null;
					try {
						is = entity.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					byte[] buffer = new byte[4096];
					int count;
					try {
						// Copies in 4096-byte chunks until read returns -1 at the end of the
						// stream.
						while ((count = is.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}

						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (entity != null) {
					try {
						// Releases the entity's content before the connection manager is shut
						// down.
						entity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			// Runs on every path out of the try, including the early returns.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 下载图片到localFilePath，并在SharedPreferences中以该路径记录下载结果
	 * 
	 * @param context
	 * @param url
	 * @param localFilePath
	 */
	public static void downloadImage(Context context,String url,String localFilePath){
		// The result is committed under the key localFilePath: true once the whole try finishes,
		// false on any exception.
		SharedPreferences sp = context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		HttpClient client = new DefaultHttpClient();
		HttpClientUtil.setProxy(context, client);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			// A status other than 200 is turned into an IOException, so it reaches the same catch
			// as network errors and records false.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				HttpEntity entity = response.getEntity();
				if(entity != null){
					File localFile = new File(localFilePath);
					// Unlike the other overload, these calls let exceptions go straight to the
					// outer catch.
					FileOutputStream fos = new FileOutputStream(localFile);
					InputStream is = entity.getContent();
					
					// Copies in 2048-byte chunks until read returns -1.
					byte[] buffer = new byte[2048];
					int count;
					try {
						while((count = is.read(buffer)) != -1){
							fos.write(buffer, 0, count);
						}
						fos.flush();
					} finally {
						is.close();
						fos.close();
					}
				}
				if(entity != null){
					entity.consumeContent();
				}
			} else {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			editor.putBoolean(localFilePath, false).commit();
			YokaLog.d(TAG, "下载广告图片失败");
			return;
		}finally{
			client.getConnectionManager().shutdown();
		}
		
		// Reached only when the try completed without an exception.
		editor.putBoolean(localFilePath, true).commit();
		YokaLog.d(TAG, "开机屏广告下载成功");
	}
}
