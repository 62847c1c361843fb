/*
 * Turns URL strings into bitmaps, keeping the raw downloaded bytes in a second on-disk LRU cache
 * on top of what its superclass does. A background worker calls processBitmap, which waits until
 * the HTTP cache has been opened and then looks up the URL's hashed key. On a miss it streams the
 * HTTP body into a cache editor, then hands the cached file's descriptor and the target size to
 * decodeSampledBitmapFromDescriptor. If under 1 MB of space is free, it runs FileUtil.deletE on
 * the app cache directory and downloads into memory instead, without storing the bytes. One lock
 * object guards the cache field and its starting flag, and each superclass cache hook (init,
 * clear, flush, close) also acts on this cache.
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.util.FileUtil;
import com.calnelor.android.pictorial.util.HttpClientUtil;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images
 * fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    private DiskLruCache mHttpDiskCache;
    private File mHttpCacheDir;
    /**
     * Starts true so that processBitmap blocks on the lock until initHttpDiskCache has run at
     * least once, whether or not the open succeeded.
     */
    private boolean mHttpDiskCacheStarting = true;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes is the size limit passed to DiskLruCache.open.
     */
    private static final int HTTP_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    private static final String HTTP_CACHE_DIR = "http";
    /**
     * Monitor for mHttpDiskCache and mHttpDiskCacheStarting; initHttpDiskCache calls notifyAll on
     * it to release threads waiting in processBitmap.
     */
    private final Object mHttpDiskCacheLock = new Object();
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Each cache entry holds one value, and this index selects it both when writing through the
     * editor and when reading the snapshot.
     */
    private static final int DISK_CACHE_INDEX = 0;

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
        // Only the directory path is computed here; the cache itself is opened later through
        // initDiskCacheInternal.
        init(context);
    }

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    private void init(Context context) {
        // Only logs when there is no active connection; construction continues either way.
        checkConnection(context);// 检查connect
        mHttpCacheDir = ImageCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
    }

    @Override
    protected void initDiskCacheInternal() {
        super.initDiskCacheInternal();
        initHttpDiskCache();
    }

    private void initHttpDiskCache() {
        if (!mHttpCacheDir.exists()) {
            // Recreates the directory if it is missing, including after clearCacheInternal has
            // deleted the cache.
            mHttpCacheDir.mkdirs();
        }
        synchronized (mHttpDiskCacheLock) {
            try {
                mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1, HTTP_CACHE_SIZE);
            } catch (IOException e) {
                // A failed open leaves the cache null; processBitmap then skips the disk path and,
                // unless space is low, returns null.
                mHttpDiskCache = null;
            }
            // The flag is cleared and waiters are notified even when the open failed, so no thread
            // in processBitmap waits forever on a broken cache.
            mHttpDiskCacheStarting = false;
            mHttpDiskCacheLock.notifyAll();
        }
    }

    @Override
    public void clearCacheInternal() {
        super.clearCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
                try {
                    mHttpDiskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCacheInternal - " + e);
                }
                mHttpDiskCache = null;
                // initHttpDiskCache is called while this thread already holds the lock, which Java
                // monitors allow. It reopens an empty cache and clears the flag again before the
                // lock is released.
                mHttpDiskCacheStarting = true;
                initHttpDiskCache();
            }
        }
    }

    @Override
    protected void flushCacheInternal() {
        super.flushCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    mHttpDiskCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    if (!mHttpDiskCache.isClosed()) {
                        mHttpDiskCache.close();
                        // The field is cleared only after a successful close; a cache that was
                        // already closed keeps its reference.
                        mHttpDiskCache = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    private void checkConnection(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Log.e(TAG, "checkConnection - no connection found");
        }
    }

    /**
     * 是否已经有缓存
     * 
     * @param data
     */
    private boolean hasCache(String data) {
        // Any Throwable yields false, including the NullPointerException thrown when the cache
        // failed to open.
        boolean has = false;
        try {
            if (mHttpDiskCache.get(ImageCache.hashKeyForDisk(data)) != null) {
                has = true;
            }
        } catch (Throwable e) {
            YokaLog.e(e);
        }
        return has;
    }

    /**
     * 获取缓存文件
     * 
     * @param data
     */
    public static File getCacheFile(String data) {
        // Builds the path straight from the hashed key and the value index suffix without opening
        // the cache, so the returned file may not exist.
        String key = ImageCache.hashKeyForDisk(data);
        File cachedir = ImageCache.getDiskCacheDir(MyApplication.getContext(), HTTP_CACHE_DIR);
        return new File(cachedir, key + ".0");
    }

    /**
     * 获取分享的文件
     * 
     * @param data
     */
    public static File getShareFile(String data) {
        File cachedir = ImageCache.getDiskCacheDir(MyApplication.getContext(), HTTP_CACHE_DIR);
        // A single fixed name is used, so each call replaces the file made by the previous call.
        File file = new File(cachedir, ".share.jpg");
        // 如果文件存在先删除
        if (file.exists()) {
            file.delete();
        }
        boolean fileRes = FileUtil.copyFile(getCacheFile(data), file);
        if (!fileRes) {
            YokaLog.p("生成分享图片失败");
        }
        // The file is returned even when the copy failed, so callers cannot rely on it existing.
        return file;
    }

    /**
     * The main process method, which will be called by the ImageWorker in the
     * AsyncTask background thread.
     * 
     * @param data The data to load the bitmap, in this case, a regular http URL
     * @return The downloaded and resized bitmap
     */
    private Bitmap processBitmap(String data, ImageDownloadListener downloadListener) {
        final String key = ImageCache.hashKeyForDisk(data);
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot;
        synchronized (mHttpDiskCacheLock) {
            // Checked under the lock before waiting, so a job cancelled while queued returns
            // before any disk or network work.
            if (downloadListener.isCancel) {
                YokaLog.p("该下载在队列中被取消---processBitmap");
                return null;
            }
            // Wait for disk cache to initialize
            while (mHttpDiskCacheStarting) {
                try {
                    // An InterruptedException is swallowed and the loop waits again; only the flag
                    // being cleared ends the wait.
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        boolean isOutOfDiskSize = false;
        if (mHttpDiskCache != null) {
            try {
                snapshot = mHttpDiskCache.get(key);
                if (snapshot == null) {
                    synchronized (mHttpDiskCacheLock) {
                        long start = System.currentTimeMillis();
                        // Free space is measured on the app cache directory, not the HTTP cache
                        // directory. For example, 900 KB free is below the 1,048,576-byte limit
                        // and switches to the in-memory path.
                        long spaceSize = ImageCache.getUsableSpace(new File(ImageCache.getAppCacheDir(MyApplication.getContext())));
                        YokaLog.p("计算剩余空间耗时：" + (System.currentTimeMillis() - start) + "-->" + spaceSize);
                        // 小于1M操作
                        if (spaceSize < 1024 * 1024) {
                            isOutOfDiskSize = true;
                            YokaLog.e(TAG, "磁盘空间不足");
                            try {
                                FileUtil.deletE(new File(ImageCache.getAppCacheDir(MyApplication.getContext())), false);
                                YokaLog.e(TAG, "释放硬盘缓存完毕");
                            } catch (Exception e) {
                                YokaLog.e(e);
                            }
                        } else {
                            YokaLog.e(TAG, "空间充足");
                        }
                    }
                    if (!isOutOfDiskSize) {
                        // A null editor means another thread is already writing this key. The else
                        // branch then waits for that writer instead of starting a second download.
                        final DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                        if (editor != null) {
                            synchronized (editor) {
                                // A false result (no network, non-200 status, cancel or error)
                                // aborts the edit, so a partial body is never committed under this
                                // key.
                                if (downloadUrlToStream(data, editor.newOutputStream(DISK_CACHE_INDEX), downloadListener)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                                // notify wakes at most one thread blocked in wait() on this
                                // editor. Threads parked at synchronized(editor2) below proceed
                                // once this block exits.
                                editor.notify();// 唤醒后面等待该editor者
                            }
                        } else {
                            long start = System.currentTimeMillis();
                            YokaLog.p("已经正在被下载，进入等待期");
                            DiskLruCache.Editor editor2 = mHttpDiskCache.getEdit(key);
                            if (editor2 != null) {
                                // 等待正在下载的线程释放该editor
                                synchronized (editor2) {
                                }
                            }
                            YokaLog.p("等待了" + (System.currentTimeMillis() - start));
                        }
                        // After a fresh commit, or after waiting on another writer, the entry is
                        // read again. It stays null if that download failed.
                        snapshot = mHttpDiskCache.get(key);
                    }
                }
                if (snapshot != null) {
                    fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                    fileDescriptor = fileInputStream.getFD();
                }
            } catch (Throwable e) {
                YokaLog.e(e);
            } finally {
                // The stream is closed here only if no descriptor was obtained; otherwise it must
                // stay open until the decode below has used the descriptor.
                if (fileDescriptor == null && fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        YokaLog.e(e);
                    }
                }
            }
        }

        // 内部空间不足时用
        Bitmap bitmap = null;
        if (isOutOfDiskSize) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // This download is not cached. If it fails, execution falls through with a null
            // descriptor and the method returns null.
            if (downloadUrlToStream(data, baos, downloadListener)) {
                byte[] bs = baos.toByteArray();
                bitmap = decodeSampledBitmapFromByteArray(bs, mImageWidth, mImageHeight, cutWH, getImageCache());
                return bitmap;
            }
        }
        if (fileDescriptor != null) {
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, cutWH, getImageCache());
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data, ImageDownloadListener downloadListener) {
        // A null data becomes the string "null" through String.valueOf and is hashed like any
        // other URL.
        return processBitmap(String.valueOf(data), downloadListener);
    }

    public boolean downloadUrlToStream(String urlString, OutputStream outputStream, final ImageDownloadListener downloadListener) {
        if (!NetworkUtil.isConnected(MyApplication.getContext())) {
            // 网络不可用
            YokaLog.p("没有网络");
            return false;
        }
        disableConnectionReuseIfNecessary();
        BufferedOutputStream out = null;
        BufferedInputStream instream = null;
        // A new client is made for each call and its connection manager is shut down in finally,
        // so no connections are reused across downloads.
        HttpClient httpclient = new DefaultHttpClient();
        HttpClientUtil.setProxy(MyApplication.getContext(), httpclient);
        // Httpgetオブジェクトの生成
        HttpGet httpget = new HttpGet(urlString);
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        InputStream inputStream = null;
        try {
            // GET実行
            httpResponse = httpclient.execute(httpget);
            // レスポンスステータス判別
            final int status = httpResponse.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    // 接続に成功した場合
                    entity = httpResponse.getEntity();
                    if (entity != null) {
                        inputStream = entity.getContent();
                    }
                    if (inputStream != null) {
                        YokaLog.p("正在连接");
                        // This is -1 when the server sends no length, and then the success test
                        // below depends only on reaching the end of the stream.
                        long fileSize = entity.getContentLength();
                        instream = new BufferedInputStream(inputStream, 8 * 1024);
                        out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
                        int count = 0;
                        long writeTime = 0;
                        final byte[] buffer = new byte[1024];
                        int len = 0;
                        int percent = 0;
                        while ((len = instream.read(buffer)) != -1) {
                            long time = System.currentTimeMillis();
                            out.write(buffer, 0, len);
                            writeTime += (System.currentTimeMillis() - time);
                            // 允许下载过程中Cancle
                            if (downloadListener.isCancel) {
                                // A cancel is ignored only for a body of at least 102,400 bytes
                                // that is already at 50% or more. A 60 KB image, or a 200 KB image
                                // at 49%, stops here and returns false.
                                if (fileSize >= 100 * 1024 && percent >= 50) {
                                    YokaLog.p("该文件>=100KB，并且已下载超过50%，不进行中断");
                                } else {
                                    YokaLog.p("该下载在下载过程中被取消");
                                    // The finally block still closes the streams, including the
                                    // caller's output stream, before this false reaches the
                                    // caller.
                                    return false;
                                }
                            }
                            count += len;
                            // Example: count 100,000 of fileSize 200,000 gives 0.5 * 100 = 50. The
                            // float value is truncated toward zero by the cast.
                            int tempPercent = (int) ((count * 1.0f / fileSize) * 100);
                            // The listener is called only when the whole-number percent changes,
                            // so a body of known length gives at most about 101 callbacks.
                            if (percent != tempPercent) {
                                percent = tempPercent;
                                YokaLog.p("下载进度：" + percent + "%");
                                final int temp = percent;
                                // The callback is posted to the UI thread, and temp takes a copy
                                // of percent because the loop keeps changing it.
                                MyApplication.getContext().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadListener.downloadPercent(temp);
                                    }
                                });
                            }
                        }
                        YokaLog.p("文件大小（byte)=" + count + "  ---写入耗时：" + writeTime);
                        // Success requires the progress to reach exactly 100, or, with an unknown
                        // content length (-1), the stream to end.
                        return fileSize < 0 || percent == 100;
                    }
                    else {
                        return false;
                    }
                default:
                    return false;
            }
        } catch (Throwable e) {
            YokaLog.e(TAG, "Error in downloadBitmap - " + e);
            // Aborting the request releases its connection before finally runs, and the method
            // then falls through to return false.
            httpget.abort();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    YokaLog.e(e);
                }
            }
            if (out != null) {
                try {
                    // Closing the buffered wrapper flushes the last bytes and also closes the
                    // caller's output stream, which is the cache editor's stream or the byte
                    // array.
                    out.close();
                } catch (final IOException e) {
                    YokaLog.e(e);
                }
            }
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    YokaLog.e(e);
                }
            }
            if (entity != null) {
                try {
                    // Consuming whatever is left of the entity lets the connection be released
                    // before the manager is shut down.
                    entity.consumeContent();
                } catch (final IOException e) {
                    YokaLog.e(e);
                }
            }
            httpclient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Disables HTTP keep-alive on API levels below Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // The property is set for the whole process, and only on API levels below Froyo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
