/*
 * Holds one process-wide level, Info until setLogLevel changes it, against which every Log call is
 * filtered.
 */
package com.braberix.api;

/**
 * The SDK's log. A line at or under the current level goes to the Android log and to every
 * Events.Log handler.
 */
public class Logger {
    private static volatile LogLevel logLevel = LogLevel.Info;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void Log(LogLevel level, String message) {
        // With the level at Info, Log(Debug, ...) stops here since 3 > 1; None lines are never
        // written, and setting None silences everything.
        if (level == LogLevel.None || level.getLevel() > logLevel.getLevel()) return;
        android.util.Log.i("Hapi", message);
        EventHandler.getInstance().fire(Events.Log.class, handler -> handler.onMessageLogged(level, message));
    }
}
