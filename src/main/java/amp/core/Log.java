/*
 * Static logger with one process-wide level: messages below it are dropped and the rest are
 * printed to standard output, while errors also go to an optional internal logger.
 */
package amp.core;

/**
 * Static logger. Messages below the level are dropped; errors are also reported through the
 * internal logger.
 */
public class Log {

    private static LogLevel logLevel = LogLevel.WARN;
    private static InternalSystemLogger internalLogger;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    static void setInternalLogger(InternalSystemLogger logger) {
        internalLogger = logger;
    }

    static void debug(String tag, String message) {
        print(LogLevel.DEBUG, tag, message);
    }

    static void warning(String tag, String message) {
        print(LogLevel.WARN, tag, message);
    }

    /**
     * The throwable is appended through its toString, so no stack trace is printed.
     */
    static void warning(String tag, String message, Throwable t) {
        print(LogLevel.WARN, tag, message + ": " + t);
    }

    static void error(String tag, String message) {
        print(LogLevel.ERROR, tag, message);
        // The internal logger gets each error only when one has been set.
        if (internalLogger != null) {
            internalLogger.log(message);
        }
    }

    private static void print(LogLevel level, String tag, String message) {
        if (level.ordinal() >= logLevel.ordinal()) {
            System.out.println(level + " " + tag + ": " + message);
        }
    }
}
