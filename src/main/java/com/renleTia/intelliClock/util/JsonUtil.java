package com.renleTia.intelliClock.util;

import android.content.Context;

import com.google.gson.Gson;
import com.renleTia.intelliClock.bean.ConfigBean;
import com.renleTia.intelliClock.common.Constant;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the product configuration.
 */
public class JsonUtil {

    /**
     * Parses the asset Constant.CONFIG_FILE_NAME into a ConfigBean. Returns null if the asset
     * cannot be read.
     */
    public static ConfigBean formatJson(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(Constant.CONFIG_FILE_NAME),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ConfigBean.class);
        } catch (IOException e) {
            LogUtil.e("read " + Constant.CONFIG_FILE_NAME + " failed: " + e.getMessage());
            return null;
        }
    }
}
