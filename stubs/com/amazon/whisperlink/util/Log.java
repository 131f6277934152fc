// Stand-in for Amazon WhisperLink logging written from the app's calls: only the debug switch.
package com.amazon.whisperlink.util;

public class Log {
    public static boolean debugLogsEnabled = true;

    public static void turnOffDebugLogs() { debugLogsEnabled = false; }
}
