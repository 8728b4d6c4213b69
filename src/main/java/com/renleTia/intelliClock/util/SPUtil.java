package com.renleTia.intelliClock.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the paired device ("pre_*" keys) in one SharedPreferences file.
 */
public class SPUtil {

    private static final String FILE_NAME = "share_data";

    private static SPUtil sInstance;

    private final SharedPreferences mSharedPreferences;

    private SPUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the one instance, made on first use over the application context.
     */
    public static synchronized SPUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SPUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Stores a Boolean, String or Integer under key. A null value removes the key; other types
     * are not stored.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value == null) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Returns the value stored under key, read as the type of defaultValue (Boolean, String or
     * Integer), or defaultValue when nothing is stored.
     */
    public Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return mSharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof String) {
            return mSharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defaultValue);
        }
        return defaultValue;
    }
}
