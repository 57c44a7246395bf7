/*
 * Three logging entry points; every method body is empty, so calls produce no output and ignore
 * their arguments.
 */
package com.melrelix.doorLock.util;

public class LogUtils {

    public static void logMessage(String msg) {
    }

    public static void logTagged(String tag, String message) {
    }

    public static void logObject(Object o, String msg) {
    }
}
