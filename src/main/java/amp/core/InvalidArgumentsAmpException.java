/*
 * An AmpException for bad function arguments; its message is prefixed with "Invalid arguments.".
 */
package amp.core;

class InvalidArgumentsAmpException extends AmpException {
    InvalidArgumentsAmpException(String message) {
        super("Invalid arguments. " + message, null);
    }
}
