/*
 * Callbacks for one song's life in the game: start and end, a result with its counters, a failure
 * with miss, wrong and correct counts plus error details, and the back key.
 */
package acm.welvolia.vn.sdk;

/**
 * Song callbacks from the game.
 */
public interface IAcm {
    void onSongStart(String songId, String mode, int songIndex, String tileMode);

    void onSongEnd(String songId, String mode, int songIndex, String tileMode);

    void onSongResult(String songId, String rome_mode, int songIndex, String tileMode, int rome_event, int memoryPlay, int memoryPause, int memoryFailMic);

    void onSongFail(String songId, String rome_mode, int songIndex, String tileMode, int rome_event, int missNum, int wrongNum, int correctNum, String show_error_level, String detail_error_code);

    void onBackKey();
}
