/*
 * Request kinds. Each constant name, lowercased, becomes the request name and the prefix of event
 * names such as "observe:success".
 */
package amp.core;

enum RequestType {
    observe, decide, log, config, error
}
