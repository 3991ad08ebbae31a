/*
 * Immutable holder of a download URL and an integer callback id, both set once in the constructor.
 */
package acm.welvolia.vn.sdk.utils.downloader;

public class DownloadRequest {
    private final String url;
    private final int callbackID;

    public DownloadRequest(String url, int callbackID) {
        this.url = url;
        this.callbackID = callbackID;
    }

    public String getUrl() {
        return url;
    }

    public int getCallbackID() {
        return callbackID;
    }
}
