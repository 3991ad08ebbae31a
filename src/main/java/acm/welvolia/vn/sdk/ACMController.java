/*
 * Forwards config and song file requests unchanged to the shared ApiService instance, so callers
 * go through gI() here and every real step happens in ApiService.
 */
package acm.welvolia.vn.sdk;

import acm.welvolia.vn.sdk.Servlet.ApiService;

/**
 * Hands ACMManager's config and song file requests to ApiService.
 */
public class ACMController {
    private static ACMController instance;

    /**
     * Builds the instance on the first call and returns that same one on every later call.
     */
    public static ACMController gI() {
        if (instance == null) instance = new ACMController();
        return instance;
    }

    public void init(String url, String configKey) {
        ApiService.gI().requestConfig(url, configKey);
    }

    public void getFileMp3(String songId, String mp3Url, long startTime, int songIndex) {
        ApiService.gI().getFileMp3(songId, mp3Url, startTime, songIndex);
    }

    public void getFileMidi(String songId, String midiUrl, long startTime, int songIndex) {
        ApiService.gI().getFileMidi(songId, midiUrl, startTime, songIndex);
    }
}
