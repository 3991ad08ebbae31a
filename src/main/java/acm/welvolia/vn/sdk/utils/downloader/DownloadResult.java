/*
 * Mutable download result filled in through setters: source URL, file name and the path of the
 * cached file, which getCacheFile reads back.
 */
package acm.welvolia.vn.sdk.utils.downloader;

public class DownloadResult {
    private String url;
    private String fileName;
    private String cacheFile;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }
}
