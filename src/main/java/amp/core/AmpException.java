/*
 * Checked exception holding a message and cause. It also keeps its own copies of both in fields,
 * which toString prints, while getMessage returns the value stored by the superclass.
 */
package amp.core;

class AmpException extends Exception {
    AmpException(String message, Throwable t) {
        super(message, t);
        this.message = message;
        this.throwable = t;
    }


    public String getMessage() {
        return super.getMessage();
    }

    private static final long serialVersionUID = 3932170648845815224L;

    String message;
    Throwable throwable;

    @Override
    public String toString() {
        return "AmpException{" +
            "message='" + message + '\'' +
            ", throwable=" + throwable +
            '}';
    }
}
