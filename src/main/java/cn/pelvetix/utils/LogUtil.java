/*
 * Writes any object to the debug log under one fixed tag; null logs as "null".
 */
package cn.pelvetix.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "pelvetix";

    public static void print(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
