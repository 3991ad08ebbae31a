/*
 * Fetches the SDK's remote config, its country value and its song files, and reports each step as
 * a JSON analytics event. requestConfig posts the access key and advertising id and parses the
 * reply into config, falling back to the cached configSong.txt. It then stores the event endpoint
 * in Shared and starts the country lookup. getFileMp3 and getFileMidi download song files and pass
 * the cached path to EventHandler, wrapping the work in start, success or fail events. Every event
 * method fills a typed request, attaches a new DataRequest snapshot of app and device details, and
 * posts it through requestEventApi to the endpoint held in Shared.
 */
package acm.welvolia.vn.sdk.Servlet;

import acm.welvolia.vn.sdk.EventHandler;
import acm.welvolia.vn.sdk.model.Config;
import acm.welvolia.vn.sdk.model.ConfigRequest;
import acm.welvolia.vn.sdk.model.CountryResponse;
import acm.welvolia.vn.sdk.utils.FileUtils;
import acm.welvolia.vn.sdk.utils.Shared;
import acm.welvolia.vn.sdk.utils.downloader.DownloadFileCallback;
import acm.welvolia.vn.sdk.utils.downloader.DownloadResult;
import acm.welvolia.vn.sdk.utils.downloader.Downloader;
import acm.welvolia.vn.sdk.utils.downloader.FetchCallback;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

/**
 * Used as one shared instance reached through gI; the config field on that instance is state that
 * requestConfig sets and GetCountryCode reads.
 */
public class ApiService {
    public static ApiService ins;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ApiService gI(){
        if (ins == null){
            ins = new ApiService();
        }
        return ins;
    }

    private static String midiUrl = "";
    private static String songUrl = "";
    /**
     * Null until a server reply or the cached file has been parsed; GetCountryCode reads it and is
     * called only right after it has been assigned.
     */
    public Config config = null;
    // Call api get config -----------------------------------------------------------------------
    public void requestConfig(String url, String access_key){
        // The start event goes out before the arguments are checked, so an empty url or key still
        // produces a start event followed by a fail event with the matching reason.
        apiGetConfigStart();
        if (url.isEmpty()){
            apiGetConfigFail(AnalyticsEventConst.getConfigUrlNull);
            return;
        }
        if (access_key.isEmpty()){
            apiGetConfigFail(AnalyticsEventConst.getConfigKeyNull);
            return;
        }
        // Taken before the POST, so the reported response_time covers the round trip; on the cache
        // path it also covers reading the file.
        long startTime = System.currentTimeMillis();
        ConfigRequest request = new ConfigRequest();
        request.access_key = access_key;
        // The advertising id is sent in the config request body and also in every event's
        // DataRequest.
        request.device_advertising_id = Shared.gI().getDevice_advertising_id();
        String data = new Gson().toJson(request);
        Downloader.gI().postApiCallback(url, data, new FetchCallback() {
            @Override
            public void onSuccess(String json) {
                // Gson gives null for an empty body, and an unreadable one is taken as null too,
                // which sends control to the cached-file branch below.
                try {
                    config = new Gson().fromJson(json,Config.class);
                } catch (JsonSyntaxException e) {
                    config = null;
                }
                if (config != null){
                    // luu config ra file
                    FileUtils.SaveFile(Shared.gI().getContext(), "configSong.txt", json.getBytes());
                    // The listener receives the saved file's path, not the parsed config.
                    EventHandler.gI().onInitComplete(FileUtils.getFile("configSong.txt"));
                    // Must come before apiGetConfigSuccess: requestEventApi reads this URL,
                    // so the success event goes to the configured endpoint instead of the
                    // fallback.
                    Shared.gI().setUrl_api(config.getUrlApi());
                    // Elapsed milliseconds become whole seconds by truncation: 2600 ms gives 2.6,
                    // which is cast to 2, and anything under 1000 ms reports 0. The retry count
                    // here is the literal 1.
                    float lastTime = System.currentTimeMillis() - startTime;
                    apiGetConfigSuccess((int) (lastTime/1000),1);
                    // get country code
                    GetCountryCode();
                } else {
                    // Reached when the reply was empty, unreadable or parsed to null. The last
                    // reply saved in configSong.txt is reused if the file has any content.
                    String initData = FileUtils.usingBufferedReader(FileUtils.getFile("configSong.txt"));
                    if (initData != null && !initData.isEmpty()){
                        // get data from Cache
                        config = new Gson().fromJson(initData, Config.class);
                        EventHandler.gI().onInitComplete(FileUtils.getFile("configSong.txt"));
                        Shared.gI().setUrl_api(config.getUrlApi());
                        float lastTime = System.currentTimeMillis() - startTime;
                        // Using the cache is reported as a successful config fetch, with the same
                        // truncated-seconds timing as the network path.
                        apiGetConfigSuccess((int) (lastTime/1000),1);
                        // get country code
                        GetCountryCode();
                    } else {
                        // The listener is still notified, with the path of a cache file that is
                        // missing or empty, so initialisation completes without a config. The fail
                        // event goes to whatever endpoint Shared holds, or to the fallback.
                        EventHandler.gI().onInitComplete(FileUtils.getFile("configSong.txt"));
                        apiGetConfigFail(AnalyticsEventConst.getConfigNull);
                    }
                }
            }
        });
    }
    /**
     * Runs the lookup only when config supplies a non-empty lookup URL. The parsed value is stored
     * in Shared, and each DataRequest built afterwards reads it as country_name, so events sent
     * before the reply arrives carry the earlier value.
     */
    private void GetCountryCode(){
        if (config.getUrl_getCountry() != null && !config.getUrl_getCountry().isEmpty()){
            Downloader.gI().fetch(config.getUrl_getCountry(), new FetchCallback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        CountryResponse response = new Gson().fromJson(json, CountryResponse.class);
                        // A null result, such as from an empty body, leaves the stored country
                        // unchanged.
                        if (response != null) Shared.gI().setCountry(response.getDataReturn());
                    } catch (JsonSyntaxException e) {
                        Log.e("ACM", "country reply unreadable: " + json);
                    }
                }
            });
        }
    }

    /**
     * response_time is measured from the caller's startTime, not from the start of this call, and
     * retryTime is passed through to the events unchanged.
     */
    public void getFileMp3(String songId, String fileUrl, long startTime, int retryTime){
        apiGetMp3Start(songId);
        // Decided before the download and held final for the callback, so the finish event follows
        // the same first-load decision as the start event. An empty cached path counts as a first
        // load, and only then are the download_content events sent.
        final boolean isFirstLoad = FileUtils.getCachedFileFromUrl(fileUrl).isEmpty();
        if (isFirstLoad){
            apiDownloadContentStart(songId, "download_content_mp3_start");
        }
        Downloader.gI().downloadFile(fileUrl, new DownloadFileCallback() {
            @Override
            public void onSuccess(DownloadResult data) {
                // A missing or empty cached path counts as failure; apiGetMp3Fail then hands the
                // listener an empty path.
                if (data.getCacheFile() != null && !data.getCacheFile().isEmpty()){
                    EventHandler.gI().onMp3Complete(data.getCacheFile());
                    float lastTime = System.currentTimeMillis() - startTime;
                    apiGetMp3Success((int) (lastTime/1000),retryTime);
                    if (isFirstLoad){
                        apiDownloadContentFinish((int) (lastTime/1000) , retryTime, "download_content_mp3_finish");
                    }
                } else {
                    apiGetMp3Fail(AnalyticsEventConst.getMp3FileCacheNull);
                }
            }
        });
    }

    /**
     * Follows the same steps as getFileMp3, but with midi events and EventHandler.onMidiComplete.
     */
    public void getFileMidi(String songId, String fileUrl, long startTime, int retryTime){
        apiGetMidiStart(songId);
        final boolean isFirstLoad = FileUtils.getCachedFileFromUrl(fileUrl).isEmpty();
        if (isFirstLoad){
            apiDownloadContentStart(songId, "download_content_midi_start");
        }
        Downloader.gI().downloadFile(fileUrl, new DownloadFileCallback() {
            @Override
            public void onSuccess(DownloadResult data) {
                if (data.getCacheFile() != null && !data.getCacheFile().isEmpty()){
                    EventHandler.gI().onMidiComplete(data.getCacheFile());
                    float lastTime = System.currentTimeMillis() - startTime;
                    apiGetMidiSuccess((int) (lastTime / 1000), retryTime);
                    if (isFirstLoad){
                        apiDownloadContentFinish((int) (lastTime/1000), retryTime, "download_content_midi_finish");
                    }
                } else {
                    apiGetMidiFail(AnalyticsEventConst.getMidiFileCacheNull);
                }
            }
        });
    }

    /**
     * Content ids come from the first two content links of the current song data, and each is
     * added only if its link is non-null and its id is non-empty. For example, ids "a" and "" give
     * the list ["a"]. The list must hold at least two links, and each non-null link's id must be
     * non-null.
     */
    public void apiSongStart(String event_name, String song_name, String song_id, int level, String unlock){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        ArrayList<String> content_id = new ArrayList<>();
        String dataSend = "";
        DataSongStartRequest request = new DataSongStartRequest();
        request.event_name = event_name;
        if (Shared.gI().getSongdataApi().getContent_link().get(0) != null && !Shared.gI().getSongdataApi().getContent_link().get(0).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(0).getId());
        }
        if (Shared.gI().getSongdataApi().getContent_link().get(1) != null && !Shared.gI().getSongdataApi().getContent_link().get(1).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(1).getId());
        }
        request.content_id = content_id;
        request.song_name = song_name;
        request.level = level;
        request.unlock = unlock;
        request.song_id = song_id;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * Collects content ids the same way as apiSongStart.
     */
    public void apiSongEnd(String event_name, String song_name, String song_id, int level, String unlock){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        ArrayList<String> content_id = new ArrayList<>();
        String dataSend = "";
        DataSongEndRequest request = new DataSongEndRequest();
        request.event_name = event_name;
        request.level = level;
        request.song_id = song_id;
        request.song_name = song_name;
        if (Shared.gI().getSongdataApi().getContent_link().get(0) != null && !Shared.gI().getSongdataApi().getContent_link().get(0).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(0).getId());
        }
        if (Shared.gI().getSongdataApi().getContent_link().get(1) != null && !Shared.gI().getSongdataApi().getContent_link().get(1).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(1).getId());
        }

        request.content_id = content_id;
        request.unlock = unlock;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * Uses the same content-id rule as apiSongStart, and adds progress, score, playtime and
     * currency.
     */
    public void apiSongResult(String event_name, String song_name, String song_id, int level, String unlock,
                              int progress, int score, int playtime, int currency){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        ArrayList<String> content_id = new ArrayList<>();
        String dataSend = "";
        DataSongResultRequest request = new DataSongResultRequest();
        request.event_name = event_name;
        request.song_name= song_name;
        request.level = level;
        request.song_id = song_id;
        if (Shared.gI().getSongdataApi().getContent_link().get(0) != null && !Shared.gI().getSongdataApi().getContent_link().get(0).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(0).getId());
        }
        if (Shared.gI().getSongdataApi().getContent_link().get(1) != null && !Shared.gI().getSongdataApi().getContent_link().get(1).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(1).getId());
        }
        request.content_id = content_id;
        request.unlock = unlock;
        request.progress = progress;
        request.score = score;
        request.playtime = playtime;
        request.currency = currency;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * Carries every field of apiSongResult plus challenge and obstacle.
     */
    public void apiSongFail(String event_name, String song_name, String song_id, int level, String unlock,
                              int progress, int score, int playtime, int currency,
                              String challenge, String obstacle){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        ArrayList<String> content_id = new ArrayList<>();
        String dataSend = "";
        DataSongFailRequest request = new DataSongFailRequest();
        request.event_name = event_name;
        request.song_name= song_name;
        request.level = level;
        request.song_id = song_id;
        if (Shared.gI().getSongdataApi().getContent_link().get(0) != null && !Shared.gI().getSongdataApi().getContent_link().get(0).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(0).getId());
        }
        if (Shared.gI().getSongdataApi().getContent_link().get(1) != null && !Shared.gI().getSongdataApi().getContent_link().get(1).getId().isEmpty()){
            content_id.add(Shared.gI().getSongdataApi().getContent_link().get(1).getId());
        }
        request.content_id = content_id;
        request.unlock = unlock;
        request.progress = progress;
        request.score = score;
        request.playtime = playtime;
        request.currency = currency;
        request.challenge = challenge;
        request.obstacle = obstacle;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }

    /**
     * The config and song-request events are skipped when the bundle id is empty and do not need
     * song data.
     */
    public void apiGetConfigStart(){
        if (Shared.gI().getBundleId().isEmpty()){
            return;
        }
        String dataSend = "";
        DataGetConfigStartRequest request = new DataGetConfigStartRequest();
        request.event_name = "get_config_start";
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetConfigFail(String reason){
        if (Shared.gI().getBundleId().isEmpty()){
            return;
        }
        String dataSend = "";
        DataGetConfigFailRequest request = new DataGetConfigFailRequest();
        request.event_name = "get_config_fail";
        request.reason = reason;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetConfigSuccess(int response_time, int retry_time){
        if (Shared.gI().getBundleId().isEmpty()){
            return;
        }
        String dataSend = "";
        DataGetConfigSuccessRequest request = new DataGetConfigSuccessRequest();
        request.event_name = "get_config_success";
        request.response_time = response_time;
        request.retry_time = retry_time;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * song_id comes from the argument and song_name from Shared song data; the success and fail
     * events read both from Shared.
     */
    public void apiGetMp3Start(String song_id){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        String dataSend = "";
        DataGetMp3StartRequest request = new DataGetMp3StartRequest();
        request.event_name = "get_mp3_start";
        request.song_id = song_id;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetMp3Fail(String reason){
        // The listener is notified before any guard runs, so a failed mp3 download reaches
        // EventHandler even when no event can be sent.
        EventHandler.gI().onMp3Complete("");
        // Unlike the midi fail event, this one also requires a non-empty bundle id.
        if (Shared.gI().getSongdataApi() == null || Shared.gI().getBundleId().isEmpty() || Shared.gI().getSongdataApi().getSong_id() == null || Shared.gI().getSongdataApi().getSong_id().isEmpty()) return;// null data
        String dataSend = "";
        DataGetMp3FailRequest request = new DataGetMp3FailRequest();
        request.event_name = "get_mp3_fail";
        request.song_id = Shared.gI().getSongdataApi().getSong_id();
        request.reason = reason;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetMp3Success( int response_time, int retry_time){
        // Nothing is sent unless Shared song data holds a non-empty song_id.
        if (Shared.gI().getSongdataApi() == null || Shared.gI().getSongdataApi().getSong_id() == null || Shared.gI().getSongdataApi().getSong_id().isEmpty()) return;// null data
        String dataSend = "";
        DataGetMp3SuccessRequest request = new DataGetMp3SuccessRequest();
        request.event_name = "get_mp3_success";
        request.song_id = Shared.gI().getSongdataApi().getSong_id();
        request.response_time = response_time;
        request.retry_time = retry_time;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetMidiStart(String song_id){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        String dataSend = "";
        DataGetMidiStartRequest request = new DataGetMidiStartRequest();
        request.event_name = "get_midi_start";
        request.song_id = song_id;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetMidiFail(String reason){
        EventHandler.gI().onMidiComplete("");
        // The listener has already been told above with an empty path; this guard decides only
        // whether the event is sent.
        if (Shared.gI().getSongdataApi() == null || Shared.gI().getSongdataApi().getSong_id() == null || Shared.gI().getSongdataApi().getSong_id().isEmpty()) return;// null data
        String dataSend = "";
        DataGetMidiFailRequest request = new DataGetMidiFailRequest();
        request.event_name = "get_midi_fail";
        request.song_id = Shared.gI().getSongdataApi().getSong_id();
        request.reason = reason;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiGetMidiSuccess(int response_time, int retry_time){
        if (Shared.gI().getSongdataApi() == null || Shared.gI().getSongdataApi().getSong_id() == null || Shared.gI().getSongdataApi().getSong_id().isEmpty()) return;// null data
        String dataSend = "";
        DataGetMidiSuccessRequest request = new DataGetMidiSuccessRequest();
        request.event_name = "get_midi_success";
        request.song_id = Shared.gI().getSongdataApi().getSong_id();
        request.response_time = response_time;
        request.retry_time = retry_time;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    public void apiSongRequest(String song_name, String song_id){
        if (Shared.gI().getBundleId().isEmpty()){
            return;
        }
        String dataSend = "";
        DataSongRequest request = new DataSongRequest();
        request.event_name = "song_request";
        request.song_id = song_id;
        request.song_name= song_name;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * response_time and retry_time are supplied by the caller.
     */
    public void apiSongRequestReceived(String song_id, String song_name, int response_time, int retry_time){
        if (Shared.gI().getBundleId().isEmpty()){
            return;
        }
        String dataSend = "";
        DataSongRequestReceived request = new DataSongRequestReceived();
        request.event_name = "song_request_received";
        request.song_id = song_id;
        request.song_name= song_name;
        request.response_time= response_time;
        request.retry_time= retry_time;
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * The caller passes event_name, so one request type serves both the mp3 and the midi download
     * events.
     */
    public void apiDownloadContentStart(String song_id, String event_name){
        if (Shared.gI().getSongdataApi() == null) return;// null data
        String dataSend = "";
        DataDownloadContentStart request = new DataDownloadContentStart();
        request.event_name = event_name;
        request.song_id = song_id;
        request.song_name= Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }
    /**
     * song_id is read from Shared song data, not from the caller, and the caller passes in the
     * timing and the event name.
     */
    public void apiDownloadContentFinish( int response_time, int retry_time, String event_name){
        if (Shared.gI().getSongdataApi() == null || Shared.gI().getSongdataApi().getSong_id() == null || Shared.gI().getSongdataApi().getSong_id().isEmpty()) return;// null data
        String dataSend = "";
        DataDownloadContentFinish request = new DataDownloadContentFinish();
        request.event_name = event_name;
        request.song_id = Shared.gI().getSongdataApi().getSong_id();
        request.response_time = response_time;
        request.retry_time = retry_time;
        request.song_name = Shared.gI().getSongdataApi().getSong_name();
        request.dataRequest = new DataRequest();
        dataSend = new Gson().toJson(request);
        requestEventApi(dataSend);
    }

    /**
     * Reads the endpoint on every call, so events sent before requestConfig sets url_api,
     * including get_config_start, go to the built-in fallback address. The reply is only logged.
     */
    private void requestEventApi(String data){
        String url = Shared.gI().getUrl_api();
        if (url == null || url.isEmpty())
            url = "https://events.example/initEvent";
        Log.d("ACM","request api event url "+url+" data "+data);
        Downloader.gI().postApiCallback(url, data, new FetchCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d("ACM","reponse api event "+data);
            }
        });
    }

}
