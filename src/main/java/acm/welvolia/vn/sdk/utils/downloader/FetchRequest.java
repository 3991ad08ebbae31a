/*
 * Immutable fetch description: URL, integer callback id and a request body string.
 */
package acm.welvolia.vn.sdk.utils.downloader;

/**
 * data is "" when none is given.
 */
public class FetchRequest {
    private final String url;
    private final int callbackID;
    private final String data;

    /**
     * Delegates with an empty body, so a request built this way returns "" from getData, never
     * null.
     */
    public FetchRequest(String url, int callbackID) {
        this(url, callbackID, "");
    }

    public FetchRequest(String url, int callbackID, String data) {
        this.url = url;
        this.callbackID = callbackID;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public int getCallbackID() {
        return callbackID;
    }

    public String getData() {
        return data;
    }
}
