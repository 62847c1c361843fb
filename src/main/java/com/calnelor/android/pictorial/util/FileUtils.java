/*
 * Stores per-id text snapshots on external storage and offers related storage helpers: mount
 * checks, recursive deletion, folder size totals and readable size strings. downLoadJson writes a
 * String with Java serialization to DetailPageTempDir + id, and getLocalJson reads it back for the
 * same id, accepting only a String in the stream. Both return early unless external storage is
 * mounted writable. The directory paths are public static fields that are not final, so
 * reassigning one changes where both methods read and write.
 */
package com.calnelor.android.pictorial.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class FileUtils {

    public static String DetailPageTempDir = "/sdcard/netease/gamenews/netease_temp_file/detail_page/";
    public static String FileTempDir = "/sdcard/netease/gamenews/netease_temp_file/";
    public static String NewsListTempDir = "/sdcard/netease/gamenews/netease_temp_file/news_list/";
    /**
     * These are binary units: KB is 1 << 10 = 1024, and each larger unit is the previous one
     * shifted 10 more bits.
     */
    public static final long KB_Value = 1 << 10;
    public static final long MB_Value = KB_Value << 10;
    public static final long GB_Value = MB_Value << 10;
    public static final long TB_Value = GB_Value << 10;

    /**
     * 判断sd是否有写的权限
     * 
     * @return
     */
    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 判断sd是否有是ro
     * 
     * @return
     */
    public static boolean isSDCardMountedReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * 判断文件是否存在
     * 
     * @param filePath
     * @return 是否存在
     */
    public static boolean isFileExit(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean createNewsTempFolder() {
        // Returns true whenever storage is mounted writable, whether or not mkdirs succeeds.
        if (!isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()) {
            return false;
        }
        File newsTempFolder = new File(DetailPageTempDir);
        if (newsTempFolder.exists()) {
            if (!newsTempFolder.isDirectory()) {
                newsTempFolder.mkdirs();
            }
        } else {
            newsTempFolder.mkdirs();
        }
        return true;
    }

    // 删除文件或文件夹下的所有文件
    public static boolean deleteFile(File file) {
        if (!isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()) {
            return false;
        }
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    File tFiles[] = file.listFiles();
                    int size = tFiles.length;
                    for (int i = 0; i < size; i++) {
                        File jFile = tFiles[i];
                        deleteFile(jFile);
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * 取得文件夹物理大小
     */
    public static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists() && file.isDirectory()) {
            File[] cFiles = file.listFiles();
            int len = cFiles.length;
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    File tFile = cFiles[i];
                    long tempSize = 0;
                    if (tFile.isDirectory()) {
                        tempSize = getFileSize(tFile);
                    } else {
                        tempSize = tFile.length();
                    }
                    size += tempSize;
                }
            }
        }
        return size;
    }

    /**
     * 取返回说明文字 例：11B 11KB. 88.23KB. 88.98MB. 88.22GB
     * 
     * @param longSize
     * @return
     */
    public static String FormetFileSize(long longSize) {
        float result = longSize;
        String suffix = "B";
        long mod = 1;
        if (longSize >= TB_Value) {
            suffix = "TB";
            mod = TB_Value;
        } else if (longSize >= GB_Value) {
            suffix = "GB";
            mod = GB_Value;
        } else if (longSize >= MB_Value) {
            suffix = "MB";
            mod = MB_Value;
        } else if (longSize >= KB_Value) {
            suffix = "KB";
            mod = KB_Value;
        }

        long temp = longSize / mod;
        if ((longSize % mod) != 0) {
            result = result / mod;
            String tT = String.valueOf(result);
            if (result < 1.0F) {
                tT = String.format("%.2f", result);
            } else if (result < 10.0F) {
                tT = String.format("%.2f", result);
            } else if (result < 100.0F) {
                tT = String.format("%.2f", result);
            } else {
                tT = String.format("%.0f", result);
            }
            return tT + suffix;
        } else {
            return String.valueOf(temp) + suffix;
        }

    }

    /**
     * Any earlier file for id is replaced. On an IOException the partial file is deleted and false
     * is returned, so true means the whole object was written.
     */
    public static boolean downLoadJson(String id, String jsonPageNews) {
        if (!isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()) {
            return false;
        }
        boolean result = false;
        FileUtils.createNewsTempFolder();
        File file = new File(DetailPageTempDir + id);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            // Java serialization wraps the string in a stream header, so the file must be read
            // back with an ObjectInputStream, as getLocalJson does, rather than as plain text.
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(jsonPageNews);
            objectOutputStream.flush();
            objectOutputStream.close();
            result = true;
        } catch (IOException e) {
            YokaLog.e(e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                YokaLog.e(e);
            }
            if (!result) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * Returns null when storage is not mounted writable, when no file exists for id, or when
     * reading fails in any way.
     */
    public static String getLocalJson(String id) {
        if (!isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()) {
            return null;
        }
        String result = null;
        File file = new File(DetailPageTempDir + id);
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // resolveClass admits only java.lang.String and resolveProxyClass refuses every
                // proxy, so a stream holding any other object type throws InvalidClassException,
                // which the Throwable catch below turns into a null result.
                objectInputStream = new ObjectInputStream(fileInputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                            ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName());
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
                            ClassNotFoundException {
                        throw new InvalidClassException("proxy");
                    }
                };
                result = (String) objectInputStream.readObject();
            } catch (FileNotFoundException e) {
                YokaLog.e(e);
            } catch (Throwable e) {
                // 读取失败时返回null
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    YokaLog.e(e);
                }
            }
        }
        return result;
    }

}
