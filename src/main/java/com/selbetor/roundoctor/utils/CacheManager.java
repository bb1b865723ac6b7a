package com.selbetor.roundoctor.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable objects kept as files under the app's files directory, one file per key (keys such
 * as "reg_pati" + id card number, "reg_regi" + id card number). Characters other than letters,
 * digits, '_', '-' and '.' in a key become '_' in the file name.
 */
public class CacheManager {

    private static final String CACHE_SUFFIX = ".cache";

    private CacheManager() {
    }

    /**
     * Writes the object under the key, replacing an older one. Returns false when it could not be
     * written.
     */
    public static boolean saveObject(Context context, Serializable ser, String key) {
        File file = getCacheFile(context, key);
        if (file == null || ser == null) {
            return false;
        }
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(ser);
            oos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * Returns the object stored under the key, or null when there is none or it cannot be read
     * (an unreadable file is removed).
     */
    public static Object readObject(Context context, String key) {
        File file = getCacheFile(context, key);
        if (file == null || !file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            closeQuietly(ois);
        }
    }

    /**
     * Removes the object stored under the key. Returns true when nothing is left under the key.
     */
    public static boolean deleteCache(Context context, String key) {
        File file = getCacheFile(context, key);
        if (file == null) {
            return false;
        }
        return !file.exists() || file.delete();
    }

    private static File getCacheFile(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String name = key.replaceAll("[^A-Za-z0-9_.-]", "_") + CACHE_SUFFIX;
        return new File(context.getFilesDir(), name);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
