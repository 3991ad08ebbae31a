/*
 * Single-method callback that receives the result of a finished file download.
 */
package acm.welvolia.vn.sdk.utils.downloader;

public interface DownloadFileCallback {
    void onSuccess(DownloadResult data);
}
