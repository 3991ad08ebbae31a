/*
 * Single-method callback that receives a fetch's response body as a string.
 */
package acm.welvolia.vn.sdk.utils.downloader;

public interface FetchCallback {
    void onSuccess(String data);
}
