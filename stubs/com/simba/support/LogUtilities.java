// Stand-in for the driver SDK (not the real SDK): prints log lines to stderr when the logger's
// level admits them.
package com.simba.support;

import java.util.Arrays;

/**
 * Prints to stderr, using the logger only for its level; the SDK hands messages to the ILogger.
 */
public class LogUtilities {

    private static void log(int level, String message, ILogger logger) {
        if ((null != logger) && (level <= logger.getLevel()))
        {
            System.err.println(message);
        }
    }

    public static void logFunctionEntrance(ILogger logger, Object... args) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log(ILogger.TRACE, "Entering " + caller.getClassName() + "." + caller.getMethodName() + Arrays.toString(args), logger);
    }

    public static void logDebug(String message, ILogger logger) {
        log(ILogger.DEBUG, message, logger);
    }

    public static void logInfo(String message, ILogger logger) {
        log(ILogger.INFO, message, logger);
    }

    public static void logError(String message, ILogger logger) {
        log(ILogger.ERROR, message, logger);
    }

    public static void logError(Exception e, ILogger logger) {
        log(ILogger.ERROR, e.toString(), logger);
    }
}
