/*
 * Each level method hands write a numeric level and a DeviceLogLevel; write drops the message when
 * the number is above _logLevel. Otherwise it looks up the android.util.Log method named by that
 * DeviceLogLevel through reflection and calls it with that level's tag. The default level keeps
 * info, warning and error lines.
 */
package com.briviria.apcp.log;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * SDK logging. A message is written when its level is not above the current log level: debug
 * mode (8) shows every level, production (4) hides debug lines.
 */
public class DeviceLog {
    public static final int LOGLEVEL_ERROR = 1;
    public static final int LOGLEVEL_WARNING = 2;
    public static final int LOGLEVEL_INFO = 4;
    public static final int LOGLEVEL_DEBUG = 8;

    private static int _logLevel = LOGLEVEL_INFO;
    private static final DeviceLogLevel ERROR = new DeviceLogLevel("e");
    private static final DeviceLogLevel WARNING = new DeviceLogLevel("w");
    private static final DeviceLogLevel INFO = new DeviceLogLevel("i");
    private static final DeviceLogLevel DEBUG = new DeviceLogLevel("d");

    public static void setLogLevel(int logLevel) {
        _logLevel = logLevel;
    }

    public static void entered() {
        // Element 0 is getStackTrace and element 1 is entered itself, so element 2 is the method
        // that called entered.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        debug("ENTERED METHOD: " + caller.getClassName() + "." + caller.getMethodName());
    }

    public static void debug(String message) {
        write(LOGLEVEL_DEBUG, DEBUG, message);
    }

    public static void info(String message) {
        write(LOGLEVEL_INFO, INFO, message);
    }

    public static void warning(String message) {
        write(LOGLEVEL_WARNING, WARNING, message);
    }

    public static void error(String message) {
        write(LOGLEVEL_ERROR, ERROR, message);
    }

    public static void exception(String message, Exception exception) {
        error(message + ": " + (exception != null ? exception.toString() : "null"));
    }

    private static void write(int level, DeviceLogLevel logLevel, String message) {
        // Example: with _logLevel 4, debug passes 8, which is above 4, and returns; warning passes
        // 2 and is written.
        if (level > _logLevel)
            return;
        try {
            Method method = Log.class.getMethod(logLevel.getReceivingMethodName(), String.class, String.class);
            method.invoke(null, logLevel.getLogTag(), message);
        } catch (Exception e) {
            Log.e(logLevel.getLogTag(), "Error writing log: " + e);
        }
    }
}
