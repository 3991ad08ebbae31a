/*
 * Turns SDK results and gameplay events into messages for the Unity side of the game. Song events
 * are first recorded with ApiService and then announced to Unity, while the init, mp3 and midi
 * completion methods only log and notify Unity. Every Unity message is sent through unityCallback
 * as "key^data" to the GameObject InHouseAcm. The event-name strings are instance fields, so other
 * classes read them through the shared instance that gI returns.
 */
package acm.welvolia.vn.sdk;

import acm.welvolia.vn.sdk.Servlet.ApiService;
import acm.welvolia.vn.sdk.utils.LogMe;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EventHandler implements IAcm {
    private static EventHandler instance;

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static EventHandler gI() {
        if (instance == null) instance = new EventHandler();
        return instance;
    }

    private IAcm delegate;

    public void setDelegate(IAcm delegate) {
        this.delegate = delegate;
    }

    /**
     * For example, a data value of "{...}" reaches Unity as "init_success^{...}".
     */
    public void onInitComplete(String data) {
        LogMe.d(init_success);
        unityCallback(init_success, data);

    }

    public void onMp3Complete(String url) {
        LogMe.d(mp3_success);
        unityCallback(mp3_success, url);
    }

    public void onMidiComplete(String url) {
        LogMe.d(midi_success);
        unityCallback(midi_success, url);

    }

    @Override
    public void onSongStart(final String songId, final String mode, int songIndex, String tileMode) {
        LogMe.d("onSongStart");
        ApiService.gI().apiSongStart(song_start, songId, mode, songIndex, tileMode);
        unityCallback(song_start, "InHouseAcm");
    }

    @Override
    public void onSongEnd(final String songId, final String mode, int songIndex, String tileMode) {
        LogMe.d("onSongEnd");
        ApiService.gI().apiSongEnd(song_end, songId, mode, songIndex, tileMode);
        unityCallback(song_end, "InHouseAcm");
    }

    @Override
    public void onSongResult(String songId, String rome_mode, int songIndex, String tileMode, int rome_event, int memoryPlay, int memoryPause, int memoryFailMic) {
        LogMe.d("onSongResult");
        ApiService.gI().apiSongResult(song_result, songId, rome_mode, songIndex, tileMode, rome_event, memoryPlay, memoryPause, memoryFailMic);
        unityCallback(song_result, "InHouseAcm");
    }

    @Override
    public void onSongFail(String songId, String rome_mode, int songIndex, String tileMode, int rome_event, int missNum, int wrongNum, int correctNum, String show_error_level, String detail_error_code) {
        LogMe.d("onSongFail");
        ApiService.gI().apiSongFail(song_fail, songId, rome_mode, songIndex, tileMode, rome_event, missNum, wrongNum, correctNum, show_error_level, detail_error_code);
        unityCallback(song_fail, "InHouseAcm");
    }

    @Override
    public void onBackKey() {
        LogMe.d("onBackKey");
    }

    // event names
    public final String init_api_start = "init_api_start";
    public final String init_api_fail = "init_api_fail";
    public final String init_api_success = "init_api_success";

    public final String get_config_start = "get_config_start";
    public final String get_config_fail = "get_config_fail";
    public final String get_config_success = "get_config_success";

    public final String get_mp3_start = "get_mp3_start";
    public final String get_mp3_fail = "get_mp3_fail";
    public final String get_mp3_success = "get_mp3_success";

    public final String get_midi_start = "get_midi_start";
    public final String get_midi_fail = "get_midi_fail";
    public final String get_midi_success = "get_midi_success";

    private final String song_start = "song_start";
    private final String song_end = "song_end";
    private final String song_result = "song_result";
    private final String song_fail = "song_fail";
    public final String song_request = "song_request";
    public final String song_request_received = "song_request_received";

    public final String download_content_mp3_start = "download_content_mp3_start";
    public final String download_content_mp3_finish = "download_content_mp3_finish";
    public final String download_content_midi_start = "download_content_midi_start";
    public final String download_content_midi_finish = "download_content_midi_finish";

    private final String init_success = "init_success";
    private final String mp3_success = "mp3_success";
    private final String midi_success = "midi_success";
    private static String lastTime = "";


    /**
     * The caret separates key from data, so the Unity side can split on it. For example,
     * onMidiComplete("/m/a.mid") sends "midi_success^/m/a.mid".
     */
    private void unityCallback(String key, String data) {
        String msg = key + "^" + data;
        sendToUnity(msg);
    }

    private void sendToUnity(String msg) {
        Log.d("ACM", "Call Unity " + msg);
        // UnitySendMessage calls the LogEvent method on the scene object named InHouseAcm, passing
        // msg as its single string argument.
        UnityPlayer.UnitySendMessage("InHouseAcm", "LogEvent", msg);
    }


}
