/*
 * Gathers static helpers for the app's file storage. They choose a base directory by PathType and
 * create uniquely named temp and cache files under it. They also write bitmaps as JPEG; measure,
 * copy, append, move and delete files; and trim a folder by file age, file count or total size.
 * The creation helpers chain together: createTempFile resolves a base path with createSavePath,
 * makes a per-ResourceType subfolder with createDir, and then createFile makes the empty file that
 * saveBitmap fills. File names embed System.currentTimeMillis, so two calls with the same inputs
 * in the same millisecond map to one path, and the second call replaces the first file. Every
 * field is a static final constant, so the class holds no mutable state.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.calnelor.android.pictorial.util.ResourceUtil.ResourceType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 文件操作工具类
 */
public final class FileUtil {
    public static final String FILE_CONTENT = "file://";
    public static final String FILE_SPERATOR = "/";
    public static final String SCHEME_FILE = "file";

    /**
     * 定义照片的大小。
     */
    public static final int MAX_PHOTO_PX = 600;// 定义最大像素
    /**
     * Byte cap of 30 KB, that is 30 * 1024 = 30720 bytes.
     */
    public static final int MAX_PHOTO_FILE_SIZE = 30 * 1024;
    public static final String PHOTO_FORMATE = "jpg";
    public static final String EXE_JPG = "jpg";
    public static final String EXE_PNG = "png";
    public static final String PHOTO_DIR = "photos";
    public static final String XML_DIR = "xmls";
    public static final int PHOTO_QUANLITY_CAMER = 80;
    public static final int PHOTO_QUANLITY_META = 50;
    public static final int PHOTO_QUANLITY_SMALLMETA = 70;

    /**
     * Selects the base directory that createSavePath resolves; MEDIA_DIR has no case there, so it
     * falls to the default, the external storage root.
     */
    public enum PathType {
        SDCARD,
        CACHE,
        APP_PHOTOS,
        SDCARD_PHOTOS,
        MEDIA_DIR,
        APP_XML
    }

    /**
     * Values for the fromType argument of getFileSize(Context, Uri, int): MEDIA resolves the path
     * through the media provider, and STORE uses the Uri's own path.
     */
    public static final int FROM_TYPE_MEDIA = 1;
    public static final int FROM_TYPE_STORE = 2;

    // 检验SDCard是否存在
    public static boolean isSdcard() {
        // Only the fully mounted state counts; a read-only mount or any other state yields false.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /***
     * Check to see if the file/folder exists
     * 
     * @param fileName
     * @return true if it exists, false otherwise
     */
    public static boolean exist(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Maps a PathType to a directory path with no trailing separator. The app-private photo and
     * xml folders come from Context.getDir, which creates them when absent, while the
     * SDCARD_PHOTOS folder is created here.
     */
    public static String createSavePath(Context context, PathType type) {
        String savePath = null;
        Context ctx = context;
        String cachePath = ctx.getCacheDir().getPath();
        switch (type) {
        case SDCARD:
            savePath = Environment.getExternalStorageDirectory().getPath();
            break;
        case CACHE:
            savePath = ctx.getCacheDir().getPath();
            break;
        case APP_PHOTOS:
            savePath = ctx.getDir(PHOTO_DIR, Context.MODE_PRIVATE).getPath();
            break;
        case SDCARD_PHOTOS:
            // mkdir creates only the last level of the path, so this folder appears only if the
            // external root already exists.
            savePath = Environment.getExternalStorageDirectory().getPath() + FILE_SPERATOR + PHOTO_DIR;
            File savePathFile = new File(savePath);
            if (!savePathFile.exists()) {
                savePathFile.mkdir();
            }
            break;
        case APP_XML:
            savePath = ctx.getDir(XML_DIR, Context.MODE_PRIVATE).getPath();
            break;
        default:
            savePath = Environment.getExternalStorageDirectory().getPath();
            break;
        }
        return savePath;
    }

    /**
     * 路径如 /home/others 整个路径都不存在则会自动创建，包括父级目录
     * 
     * @param folderPath
     * @return
     * @throws SecurityException
     */
    public static File createDir(String folderPath) throws SecurityException {
        // mkdirs creates any missing parents; if the path already exists as a plain file, nothing
        // is created and that File is still returned.
        File targetFolder = new File(folderPath);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();// 包括父目录都创建
        }
        return targetFolder;
    }

    // 创建新的文件，如果文件存在，则删除
    public static boolean createFile(File file) throws IOException {
        // An existing file, or a whole directory tree via the recursive deleteFile, is removed
        // first, so the caller always gets a fresh empty file; false means createNewFile reported
        // that the path already exists.
        boolean isSuccess = false;
        if (file.exists()) {
            deleteFile(file);
        }

        // Parents are created here so callers can pass a path inside a folder that does not exist
        // yet.
        File targetFolder = file.getParentFile();
        if (targetFolder != null && !targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        if (file.createNewFile()) {
            isSuccess = true;
        }
        return isSuccess;
    }
    
    public static File createCacheFile(Context context, ResourceType resType, String imageUrl) throws IOException {
        File targetCache = context.getCacheDir();
        String extension = "";
        try {
            Uri uri = Uri.parse(imageUrl);
            extension = uri.getLastPathSegment();
        } catch (Exception e) {
        }
        File image = new File(targetCache, resType.name() + "-" + System.currentTimeMillis()
                + "-" + extension);
        createFile(image);
        return image;
        
    }

    /**
     * Resolves the base directory for type, then delegates to the path-based overload.
     */
    public static File createTempFile(Context context, PathType type, ResourceType resType, String imageUrl)
            throws IOException {
        String saveFilePath = null;
        saveFilePath = createSavePath(context, type);
        return createTempFile(context, saveFilePath, resType, imageUrl);
    }

    /**
     * Uses the same naming as createCacheFile, but places the file inside
     * saveFilePath/<ResourceType name>/, a folder made on demand.
     */
    public static File createTempFile(Context context, String saveFilePath, ResourceType resType, String imageUrl)
            throws IOException {
        File targetFolder = createDir(saveFilePath + FILE_SPERATOR + resType.name());
        String extension = "";
        try {
            Uri uri = Uri.parse(imageUrl);
            extension = uri.getLastPathSegment();
        } catch (Exception e) {
        }
        File image = new File(targetFolder, resType.name() + "-" + System.currentTimeMillis()
                + "-" + extension);
        createFile(image);
        return image;
    }

    public static File createTempFile(String saveFilePath, ResourceType resType,
            String exe) throws IOException {
        File targetFolder = createDir(saveFilePath + FILE_SPERATOR + resType.name());
        // Accepts the extension with or without a dot: "png" and ".png" both give a name ending in
        // .png.
        String extension = exe.startsWith(".") ? exe : "." + exe;
        File image = new File(targetFolder, resType.name() + "-" + System.currentTimeMillis()
                + extension);
        createFile(image);
        return image;
    }

    /**
     * Here path is a prefix of the file name, not a folder; for example, path "a_" with exe "jpg"
     * gives a_<name>-<millis>.jpg inside saveFilePath/<name>/.
     */
    public static File createTempFile(String saveFilePath, ResourceType resType,
            String exe, String path) throws IOException {
        File targetFolder = createDir(saveFilePath + FILE_SPERATOR + resType.name());
        String extension = exe.startsWith(".") ? exe : "." + exe;
        File image = new File(targetFolder, path + resType.name() + "-"
                + System.currentTimeMillis() + extension);
        createFile(image);
        return image;
    }

    /**
     * Returns a file-scheme Uri of the written JPEG, or null when bitmap is null or when creating
     * or writing the file throws an IOException.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap,
            PathType type, ResourceType resType, String imageUrl) {
        Uri uri = null;
        if (bitmap == null) {
            uri = null;
        } else {
            try {
                File image = createTempFile(context, type, resType, imageUrl);

                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(image));
                try {
                    // Quality is 80 of 100. The flush before close pushes buffered bytes to the
                    // file, and the finally closes the stream even when compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
                // The returned Uri's path can be fed back to getFileSize with FROM_TYPE_STORE.
                uri = Uri.fromFile(image);
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
            }
        }
        return uri;
    }

    /**
     * An unknown fromType leaves the path null, and a media Uri with no row also yields null; both
     * end up as size 0.
     */
    public static long getFileSize(Context context, Uri uri, int fromType) {
        String filePath = null;
        switch (fromType) {
        case FROM_TYPE_MEDIA:
            filePath = getMediaRealPath(context, uri);
            break;
        case FROM_TYPE_STORE:
            filePath = uri.getPath();
            break;
        default:
            break;
        }
        return getFileSize(filePath);
    }

    public static long getFileSize(String filePath) {
        long fileSizeinByte = 0;
        try {
            // A null or empty path returns 0, and File.length also returns 0 for a missing file,
            // so a result of 0 cannot tell absence from an empty file.
            if (!TextUtils.isEmpty(filePath)) {
                File mediaFile = new File(filePath);
                fileSizeinByte = mediaFile.length();
            }
        } catch (Exception e) {
        }
        return fileSizeinByte;
    }

    /**
     * Reads the DATA column of the first row returned for the content Uri; null without a row.
     */
    public static String getMediaRealPath(Context context, Uri contentUri) {
        String[] proj = {
            MediaStore.Images.Media.DATA
        };
        // ContentResolver.query may return null, which maps to a null path.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the result lacks the DATA
            // column; the finally still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 复制单个文件
     * 
     * @param source 复制的文件
     * @param destFile 复制的目标文件
     */
    public static boolean copyFile(File source, File destFile) {
        // Writes destFile from the start through StreamUtil.copyStream; any exception, such as a
        // missing parent folder for destFile, is passed to YokaLog.e and reported as false.
        try {
            InputStream is = new FileInputStream(source);
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            OutputStream os = new FileOutputStream(destFile);
            StreamUtil.copyStream(is, os);
            return true;
        } catch (Exception e) {
            YokaLog.e(e);
            return false;
        }

    }

    /**
     * Appends source's bytes after destFile's current end instead of overwriting; for example, a
     * 10-byte destFile and a 5-byte source give 15 bytes.
     */
    public static boolean copyFile2End(File source, File destFile) {
        try {
            InputStream is = new FileInputStream(source);
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            RandomAccessFile out = null;
            try {
                // Mode rwd writes file content synchronously to storage on each write, and seeking
                // to the current length places the pointer at the end so the loop appends.
                out = new RandomAccessFile(destFile, "rwd");
                out.seek(destFile.length());
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
                is.close();
            }
            return true;
        } catch (Exception e) {
            YokaLog.e(e);
            return false;
        }

    }

    /**
     * 剪切单个文件
     * 
     * @param source 剪切的文件
     * @param destFile 剪切的目标文件
     */
    public static boolean cutFile(File source, File destFile) {

        // The source is removed only after a successful copy; if removal throws, false is returned
        // even though destFile already holds the copy.
        if (copyFile(source, destFile)) {
            try {
                remmoveFile(source);
                return true;
            } catch (FileNotFoundException e) {
                YokaLog.e(e);
            } catch (IOException e) {
                YokaLog.e(e);
            }
        }
        return false;
    }

    public static final boolean deleteFile(Uri tempFileUri) {
        boolean result = true;
        File tempFile = new File(tempFileUri.getPath());
        result = deleteFile(tempFile);
        return result;
    }

    /**
     * Works depth-first, deleting children before the directory itself, because File.delete fails
     * on a non-empty directory. The non-short-circuit &= keeps deleting after a failure, so the
     * result is true only if every delete succeeded.
     */
    public static final boolean deleteFile(File file) {
        boolean result = true;
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    result &= deleteFile(files[i]);
                }
            }

        }
        result &= file.delete();
        return result;
    }

    /**
     * Deletes up to maxFileCount plain files directly inside filePath, oldest first, and skips
     * subfolders without entering them. It returns how many were removed; for example, five files
     * with maxFileCount 2 lose the two oldest, and count is 2.
     */
    public static int deleteOldFile(String filePath, int maxFileCount) throws Exception {
        int count = 0;
        if (maxFileCount <= 0) {
            return count;
        }
        File dir = new File(filePath);

        File[] files = dir.listFiles();

        if (files == null || files.length < 1) {
            return count;
        }

        ArrayList<File> tempFileList = new ArrayList<File>();
        for (File item : files) {
            if (item.exists()) {
                if (item.isFile()) {
                    tempFileList.add(item);
                }
            }
        }

        // Sorts ascending by lastModified, so index 0 is the oldest file.
        Collections.sort(tempFileList, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                if (((File) object1).lastModified() > ((File) object2).lastModified()) {
                    return 1;
                } else if (((File) object1).lastModified() == ((File) object2).lastModified()) {
                    return 0;
                } else {
                    return -1;
                }
            }

        });

        for (int i = 0; i < tempFileList.size() && count < maxFileCount; i++) {
            if (tempFileList.get(i).exists()) {
                // A failed delete is not counted, so the next older file is tried in its place.
                if (tempFileList.get(i).delete()) {
                    count++;
                }
            }
        }

        return count;
    }

    // 删除keepTime毫秒之前的文件
    public static int deleteExpiredFile(String filePath, long keepTime) throws Exception {
        int count = 0;
        if (keepTime <= 0) {
            return count;
        }

        File dir = new File(filePath);

        File[] files = dir.listFiles();

        if (files == null || files.length < 1) {
            return count;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].exists()) {
                if (files[i].isFile()) {
                    // The current time is read for each file; for example, keepTime 60000 deletes
                    // a file modified 61 s ago and keeps one modified 59 s ago.
                    long nowTime = System.currentTimeMillis();
                    long diffTime = nowTime - files[i].lastModified();
                    if (diffTime > keepTime) {
                        if (files[i].delete()) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    // 控制文件夹的总空间大小,如果超出,依次删除大文件,直到文件夹所占空间小于等于keepSize;keepSize: 单位byte
    public static int deleteLargeFile(String filePath, long keepSize) throws Exception {
        int count = 0;

        if (keepSize < 0) {
            return count;
        }
        File dir = new File(filePath);

        File[] files = dir.listFiles();

        if (files == null || files.length < 1) {
            return count;
        }

        ArrayList<File> tempFileList = new ArrayList<File>();
        for (File item : files) {
            if (item.exists()) {
                if (item.isFile()) {
                    tempFileList.add(item);
                }
            }
        }

        // The total covers only plain files directly in the folder, not the contents of
        // subfolders.
        long totalSize = 0;
        for (int i = 0; i < tempFileList.size(); i++) {
            if (tempFileList.get(i).exists()) {
                totalSize += tempFileList.get(i).length();
            }
        }

        if (totalSize <= keepSize) {
            return count;
        }

        // Sorts descending by length, so the largest files are deleted first.
        Collections.sort(tempFileList, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                if (((File) object1).length() > ((File) object2).length()) {
                    return -1;
                } else if (((File) object1).length() == ((File) object2).length()) {
                    return 0;
                } else {
                    return 1;
                }
            }

        });

        // For example, files of 50, 30 and 20 bytes with keepSize 60 give a total of 100; deleting
        // the 50-byte file leaves 50, which is at most 60, so the loop stops with count 1. Only
        // successful deletes reduce totalSize.
        for (int i = 0; i < tempFileList.size() && totalSize > keepSize; i++) {
            long tempFileSize = 0;
            if (tempFileList.get(i).exists()) {
                tempFileSize = tempFileList.get(i).length();
                if (tempFileList.get(i).delete()) {
                    count++;
                    totalSize -= tempFileSize;
                }

            }
        }

        return count;
    }

    /**
     * 删除一个文件
     * 
     * @param fileName 要删除的文件名
     * 
     **/

    public static void remmoveFile(String fileName) throws FileNotFoundException, IOException {
        File f = new File(fileName);
        remmoveFile(f);
    }

    /**
     * A missing path does nothing; otherwise the file or the whole directory tree is removed
     * through deletE with flag true.
     */
    public static void remmoveFile(File f) throws FileNotFoundException, IOException {

        if (f.exists()) {
            deletE(f, true);
        }
    }

    /********
     * 删除文件
     * 
     * @param f 要删除的文件
     * @param flag 如果文件非空，是否连同文件一同删除 true:删除文件 false:不删除文件
     * *********/
    public static void deletE(File f, boolean flag) {

        if (f.isFile()) {
            f.delete();
            return;
        }

        if (f.isDirectory()) {

            File[] arrayF = f.listFiles();
            // listFiles returns null on an I/O error, and that case is treated as an empty
            // directory.
            int size = arrayF == null ? 0 : arrayF.length;
            int index = 0;
            while (size != 0) {
                deletE(arrayF[index], flag);
                size--;
                index += 1;
            }
            if (size == 0 && flag) {
                f.delete();
            }
        }
    }

    /**
     * Returns the text after the last dot of the name; for example, a.tar.gz gives gz. A name
     * without a dot, or with only a leading dot such as .nomedia, gives an empty string.
     */
    public static String getSuffix(File file) {
        String s = "";
        String fullName = file.getName();
        int position = fullName.lastIndexOf('.');
        if (position > 0) {
            s = fullName.substring(position + 1, fullName.length());
        }
        return s;
    }

    public static String getSuffix(String path) {
        return getSuffix(new File(path));
    }

    /**
     * Makes the same check as isSdcard.
     */
    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
