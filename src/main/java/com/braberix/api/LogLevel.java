/*
 * Logger compares the numbers of levels, so the order None, Info, Full, Debug is what lets a
 * higher setting admit lower lines.
 */
package com.braberix.api;

import org.jetbrains.annotations.Nullable;

/**
 * SDK log levels, each including the ones below it.
 */
public enum LogLevel {
    None(0), Info(1), Full(2), Debug(3);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The level of a number, or null when no level has it.
     */
    @Nullable
    public static LogLevel getLogLevel(int level) {
        for (LogLevel logLevel : values()) {
            // getLogLevel(2) gives Full; any number outside 0 to 3 gives null.
            if (logLevel.level == level) return logLevel;
        }
        return null;
    }
}
