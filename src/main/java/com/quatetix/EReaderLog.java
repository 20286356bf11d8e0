/*
 * Routes a message to android.util.Log by a numeric level, with INFO as the default.
 */
package com.quatetix;

import android.util.Log;

/**
 * 日志输出，按级别写到 android.util.Log。
 */
public class EReaderLog {
    public static final int LOG_ERROR = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_TRACE = 3;

    public static void log(String tag, int level, String msg) {
        if (level == LOG_ERROR) {
            Log.e(tag, msg);
        } else if (level == LOG_INFO) {
            Log.i(tag, msg);
        } else {
            // Any level besides LOG_ERROR and LOG_INFO, LOG_TRACE included, goes to verbose.
            Log.v(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        log(tag, LOG_INFO, msg);
    }
}
