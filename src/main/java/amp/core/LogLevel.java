/*
 * Three log severities, declared in order from DEBUG to ERROR.
 */
package amp.core;

public enum LogLevel {
    DEBUG,
    WARN,
    ERROR
}
