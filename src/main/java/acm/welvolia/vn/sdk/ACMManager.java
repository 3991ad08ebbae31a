/*
 * Exposes the static entry points a Unity game calls to set up the SDK and to fetch song files.
 * activeUnity splits one parameter string, stores context, bundle id, advertising id and product
 * name in Shared and in static fields, then starts ACMController through setUrl. getFileMp3 and
 * getFileMidi look the song up in the config held by ApiService, pick a file link by its type and
 * pass it on to ACMController, reporting each failure to ApiService instead. The event methods
 * forward to EventHandler. setAdvertisingID must run before setUrl, because setUrl reads the
 * advertising id.
 */
package acm.welvolia.vn.sdk;

import acm.welvolia.vn.sdk.Servlet.AnalyticsEventConst;
import acm.welvolia.vn.sdk.Servlet.ApiService;
import acm.welvolia.vn.sdk.model.ContentElement;
import acm.welvolia.vn.sdk.model.CrossElement;
import acm.welvolia.vn.sdk.utils.LogMe;
import acm.welvolia.vn.sdk.utils.Shared;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ACMManager {


    /**
     * Holds null until setContext runs, and getContext returns that null before then.
     */
    private static Context context = null;


    /**
     * Holds null until setAdvertisingID runs; setUrl reads it, so it must be set first.
     */
    private static String advertisingID;

    private static Activity activity;

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getAdvertisingID() { return advertisingID; }



    /**
     * Besides storing the context, this reads the versionName of the app's own package and stores
     * it through setVersionApk. If the package is not found, the stack trace is only printed and
     * the version stays unset.
     */
    public static void setContext(Context context_) {

        context = context_;

        Shared.setContext(context_);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context_.getPackageName(), 0);
            String packageVersion = pInfo.versionName;
            LogMe.d(" version apk " + packageVersion);
            ACMManager.setVersionApk(packageVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * The cast throws ClassCastException unless the activity is an AppCompatActivity. Inside
     * activeUnity that exception is caught and 0 is returned, but the setup steps before it have
     * already taken effect.
     */
    public static void setActivity(Activity activity_) {
        activity = activity_;
        Shared.setActivity((AppCompatActivity) activity_);
    }

    public static void setBundleId(String bundleId) {
        Shared.gI().setBundleId(bundleId);
    }

    public static void setVersionApk(String versionApk) {
        Shared.gI().setVersion_apk(versionApk);
    }

    public static void setProductName(String productName){
        Shared.gI().setProductName(productName);
    }

    /**
     * Returns 1, or 0 when setup throws; the exception is caught and logged here. A left-out
     * config key is taken as empty, which setUrl reports as a config failure.
     */
    public static int activeUnity(String param) {
        Log.e("ACM", "UNITY ActiveUnity: ");
        try {
            // get context
            Context context = UnityPlayer.currentActivity;
            ACMManager.setContext(context);
            // param format: advertisingID;productName;configKey
            String[] arr = param.split(";");
            if (arr != null && arr.length > 1) {
                String advertisingID = arr[0];
                String productName = arr[1];
                String url = arr.length > 2 ? arr[2] : "";
                String bundleId = context.getPackageName();
                Activity activity = UnityPlayer.currentActivity;
                ACMManager.setBundleId(bundleId);
                // This must come before setUrl, which refuses to start the controller while the
                // advertising id is empty.
                ACMManager.setAdvertisingID(advertisingID);
                ACMManager.setProductName(productName);
                // The endpoint is fixed here, and the local named url actually carries the config
                // key.
                ACMManager.setUrl("https://config-service.example/getConfig", url);
                ACMManager.setActivity(activity);
            }
        } catch (Exception e) {
            LogMe.ex(e);
            return 0;
        }
        return 1;
    }

    public static void setUrl(String url, String configKey) {
        // The URL is stored before the API-level check, so Shared keeps it even when
        // initialisation is skipped.
        Shared.setUrl(url);

        // JELLY_BEAN_MR2 is API level 18, so older devices never reach ACMController.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogMe.e("CPro SDK can only support Android 18 and above");
            return;
        }

        if (!advertisingID.isEmpty()) {
            ACMController.gI().init(url, configKey);
        } else {
            LogMe.e("Advertising ID not found, please reset device Advertising ID");
        }

    }

    public static void setAdvertisingID(String id) {
        advertisingID = id;
        Shared.gI().setDevice_advertising_id(id);
    }

    public static void getFileMp3(String songId, String romeMode, int songIndex) {


        // This report is sent before any check, so every call logs a request, including calls that
        // then fail.
        ApiService.gI().apiSongRequestReceived(songId, romeMode, 1, songIndex);

        // Processing goes on after this report. If the config exists, the empty id is reported a
        // second time as songIdNull in the final else.
        if (songId.isEmpty()) {
            ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.mp3SongidNull);
        }
        // The time is taken before the lookup and passed to the controller along with the URL.
        long startTime = System.currentTimeMillis();
        if (ApiService.gI().config == null) {
            ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.configNull);
            return;
        }
        if (!songId.isEmpty()) {
            String mp3Url = "";
            // Every config entry is scanned. If several entries share the song id, the last one
            // decides both the link and the song data stored in Shared.
            for (int i = 0; i < ApiService.gI().config.getData().size(); i++) {
                if (ApiService.gI().config.getData().get(i).getSong_id().equals(songId)) {
                    for (ContentElement item : ApiService.gI().config.getData().get(i).getContent_link()) {
                        // The match is by substring, and the last matching link in the list wins.
                        // For example, links of type a.mp3 and then b.mp3 give the b.mp3 link.
                        if (acceptMp3(item.getFile_type())) {
                            mp3Url = item.getContent_link();
                        }
                    }
                    Shared.gI().setSongdataApi(ApiService.gI().config.getData().get(i));
                }
            }
            // An empty URL means no entry matched, or the entry had no mp3 link. The method stops
            // before the song-data check.
            if (mp3Url.isEmpty()) {
                ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.mp3UrlIsEmpty);
                return;
            }

            if (Shared.gI().getSongdataApi() != null) {
                ACMController.gI().getFileMp3(songId, mp3Url, startTime, songIndex);
            } else {
                ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.SongDataEmpty);
            }

        } else {
            ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.songIdNull);
        }

    }

    public static void getFileMidi(String songId, int songIndex) {
        // For an empty id there is no second report. Once the config exists, the block below is
        // skipped and the method ends silently.
        if (songId.isEmpty()) {
            ApiService.gI().apiGetMidiFail(AnalyticsEventConst.midiSongIdNull);
        }
        long startTime = System.currentTimeMillis();
        if (ApiService.gI().config == null) {
            ApiService.gI().apiGetMidiFail(AnalyticsEventConst.configNull);
            return;
        }
        if (!songId.isEmpty()) {
            String midiUrl = "";
            for (int i = 0; i < ApiService.gI().config.getData().size(); i++) {
                if (ApiService.gI().config.getData().get(i).getSong_id().equals(songId)) {
                    for (ContentElement item : ApiService.gI().config.getData().get(i).getContent_link()) {
                        // Blueprint links and links of any non-mp3 type are taken, and mp3 links
                        // are skipped; the last one taken wins. For example, [x.mp3, y.mid] gives
                        // the y.mid link.
                        if (acceptMp3(item.getFile_type()) || acceptBlueprint(item.getFile_type())) {
                            if (acceptBlueprint(item.getFile_type())) {
                                midiUrl = item.getContent_link();
                            }
                        } else {
                            midiUrl = item.getContent_link();
                        }
                    }
                    Shared.gI().setSongdataApi(ApiService.gI().config.getData().get(i));
                }
            }
            if (midiUrl.isEmpty()) {
                ApiService.gI().apiGetMidiFail(AnalyticsEventConst.midiUrlIsEmpty);
                return;
            }

            if (Shared.gI().getSongdataApi() != null) {
                ACMController.gI().getFileMidi(songId, midiUrl, startTime, songIndex);
            } else {
                ApiService.gI().apiGetMp3Fail(AnalyticsEventConst.SongDataEmpty);
            }

        }
    }

    // event for song request
    public static void eventSongRequest(String songId, String mode) {
        ApiService.gI().apiSongRequest(songId, mode);
    }


    /**
     * Each of these four events goes through EventHandler. It records the event with ApiService
     * and then notifies Unity.
     */
    public static void eventSongStart(String songId, String mode, int songIndex, String tileMode) {
        EventHandler.gI().onSongStart(songId, mode, songIndex, tileMode);
    }

    public static void eventSongEnd(String songId, String mode, int songIndex, String tileMode) {
        EventHandler.gI().onSongEnd(songId, mode, songIndex, tileMode);
    }

    public static void eventSongResult(String songId, String romeMode, int songIndex, String tileMode, int romeEvent, int memoryPlay, int memoryPause, int memoryFailMic) {
        EventHandler.gI().onSongResult(songId, romeMode, songIndex, tileMode, romeEvent, memoryPlay, memoryPause, memoryFailMic);
    }

    public static void eventSongFail(String songId, String romeMode, int songIndex, String tileMode, int romeEvent, int missNum, int wrongNum, int correctNum, String show_error_level, String detail_error_code) {
        EventHandler.gI().onSongFail(songId, romeMode, songIndex, tileMode, romeEvent, missNum, wrongNum, correctNum, show_error_level, detail_error_code);
    }

    /**
     * The test is for containment, not for a suffix, so a type of "a.mp3.tmp" is also accepted.
     */
    public static boolean acceptMp3(String type) {
        if (type.contains(".mp3")) {
            return true;
        }
        return false;
    }

    public static boolean acceptBlueprint(String type) {
        if (type.contains(".blueprint")) {
            return true;
        }
        return false;
    }

}
