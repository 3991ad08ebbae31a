/*
 * Drives ACMManager's static entries as the Unity game calls them, under Robolectric, against a
 * local AcmServer whose replies a test changes through configCode, configBody and countryBody.
 * Results are read from UnityPlayer.messages, the cached files, the events the server received and
 * the ACM log tag. setUp resets static singletons and Shared values so no state crosses tests, and
 * start() brings a test to a loaded config.
 */
package acm.welvolia.vn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import acm.welvolia.vn.sdk.Servlet.ApiService;
import acm.welvolia.vn.sdk.model.Config;
import acm.welvolia.vn.sdk.utils.FileUtils;
import acm.welvolia.vn.sdk.utils.Shared;
import acm.welvolia.vn.sdk.utils.downloader.Downloader;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.Await;

/** ACMManager as the game calls it, against a local ACM server. */
@RunWith(RobolectricTestRunner.class)
public class ACMManagerTest {
    private AcmServer server;

    @Before
    public void setUp() throws Exception {
        server = new AcmServer();
        // activeUnity reads this activity directly, as its test shows by comparing the bundle id
        // with the activity's package name.
        UnityPlayer.currentActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The message list is static, so anything left over from earlier tests is cleared here.
        UnityPlayer.messages.clear();
        // Resets the ApiService and Downloader singleton fields and the Shared values below, so
        // each test starts with no config, country or product settings from an earlier one.
        ApiService.ins = null;
        Downloader.ins = null;
        Shared.setUrl_api("");
        Shared.setBundleId("");
        Shared.setCountry("");
        Shared.setSongdataApi(null);
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    /**
     * The list must hold a line equal to the prefix plus "key^data", so a longer message with the
     * same start does not match.
     */
    private static void awaitUnity(String message) {
        Await.until(message, () -> UnityPlayer.messages.contains("InHouseAcm.LogEvent: " + message));
    }

    /**
     * Everything setUrl's success event reports, such as product_id and device_advertising_id, is
     * set before setUrl; the wait covers both the parsed config and the server's
     * get_config_success.
     */
    private void start() {
        ACMManager.setContext(UnityPlayer.currentActivity);
        ACMManager.setBundleId("com.example.game");
        ACMManager.setAdvertisingID("ad-1");
        ACMManager.setProductName("Piano");
        ACMManager.setUrl(server.url("/getConfig"), "config-key");
        Await.until("config", () -> ApiService.gI().config != null && server.event("get_config_success") != null);
    }

    @Test
    public void activeUnityWithTheServiceOutOfReachReportsInitAndConfigFail() {
        ACMManager.activeUnity("ad-1;Piano;config-key");
        awaitUnity("init_success^" + FileUtils.getFile("configSong.txt"));
        assertEquals("ad-1", ACMManager.getAdvertisingID());
        assertEquals(UnityPlayer.currentActivity.getPackageName(), Shared.getBundleId());
        assertEquals("Piano", Shared.getProductName());
        assertNull(ApiService.gI().config);
        // The fail event is looked for in the ACM log, where an outgoing event request is logged
        // with its URL and body.
        Await.until("get_config_fail posted", () -> ShadowLog.getLogsForTag("ACM").stream().anyMatch(
                log -> log.msg.startsWith("request api event url") && log.msg.contains("get_config_fail")));
    }

    @Test
    public void setUrlLoadsSavesAndLaterFallsBackToTheSavedConfig() throws Exception {
        start();
        awaitUnity("init_success^" + FileUtils.getFile("configSong.txt"));
        assertEquals(server.configJson(), FileUtils.usingBufferedReader(FileUtils.getFile("configSong.txt")).trim());
        assertTrue(server.paths.contains("/getConfig"));
        JSONObject dataRequest = server.event("get_config_success").getJSONObject("dataRequest");
        assertEquals("com.example.game", dataRequest.getString("product_id"));
        assertEquals("ad-1", dataRequest.getString("device_advertising_id"));
        // The country comes from the server's /country reply some time after the config, so it is
        // awaited, not asserted.
        Await.until("country", () -> Shared.getCountry().equals("VN"));

        // With the config endpoint answering 500, the saved file must be used: s1 is still listed,
        // the file is unchanged, the country is fetched again and downloads still work.
        server.configCode = 500;
        Shared.setCountry("");
        ACMManager.setUrl(server.url("/getConfig"), "config-key");
        Await.until("saved config and country", () -> Shared.getCountry().equals("VN"));
        assertEquals("s1", ApiService.gI().config.getData().get(0).getSong_id());
        assertEquals(server.configJson(), FileUtils.usingBufferedReader(FileUtils.getFile("configSong.txt")).trim());
        ACMManager.getFileMp3("s1", "normal", 0);
        awaitUnity("mp3_success^" + FileUtils.getFile("s1.mp3"));

        // The config reply is now an unparseable 200, and the /country reply is first empty and
        // then unparseable.
        server.configCode = 200;
        server.configBody = "not json";
        for (String body : new String[] {"", "not json"}) {
            server.countryBody = body;
            // The count taken before setUrl lets the wait see this round's /country request and
            // not an earlier one.
            long asked = server.paths.stream().filter(p -> p.equals("/country")).count();
            ACMManager.setUrl(server.url("/getConfig"), "config-key");
            Await.until("country asked", () -> server.paths.stream().filter(p -> p.equals("/country")).count() > asked);
            UnityPlayer.messages.clear();
            ACMManager.getFileMp3("s1", "normal", 0);
            awaitUnity("mp3_success^" + FileUtils.getFile("s1.mp3"));
            // Neither an empty nor an unreadable country reply may replace the VN already held.
            assertEquals("an unreadable reply keeps the country", "VN", Shared.getCountry());
        }
    }

    @Test
    public void getFileMp3DownloadsOnceAndReportsFailures() {
        start();
        ACMManager.getFileMp3("s1", "normal", 0);
        String path = FileUtils.getFile("s1.mp3");
        awaitUnity("mp3_success^" + path);
        assertTrue(new File(path).exists());
        Await.until("download finish posted", () -> server.event("download_content_mp3_finish") != null);

        UnityPlayer.messages.clear();
        // A second request for s1 must not fetch /songs/s1.mp3 again; the count of 1 shows the
        // cached file served it.
        ACMManager.getFileMp3("s1", "normal", 0);
        awaitUnity("mp3_success^" + path);
        assertEquals("from the cache", 1, server.paths.stream().filter(p -> p.equals("/songs/s1.mp3")).count());

        UnityPlayer.messages.clear();
        // s3's download breaks off, so Unity gets an empty path and no partial s3.mp3 is left.
        ACMManager.getFileMp3("s3", "normal", 0);
        awaitUnity("mp3_success^");
        assertFalse("a download that broke off is not cached", new File(FileUtils.getFile("s3.mp3")).exists());

        UnityPlayer.messages.clear();
        // Three requests that cannot succeed: an empty id, song s2, and s1 after the config is
        // removed. The count of four is asserted without waiting, so the failure messages must
        // already be in the list when the calls return.
        ACMManager.getFileMp3("", "normal", 0);
        ACMManager.getFileMp3("s2", "normal", 0);
        ApiService.gI().config = null;
        ACMManager.getFileMp3("s1", "normal", 0);
        assertEquals(4, UnityPlayer.messages.stream().filter(m -> m.endsWith("mp3_success^")).count());
        Await.until("get_mp3_fail posted", () -> server.event("get_mp3_fail") != null);
    }

    @Test
    public void getFileMidiDownloadsTheSongsOtherLink() {
        start();
        ACMManager.getFileMidi("s1", 0);
        String path = FileUtils.getFile("s1.mid");
        awaitUnity("midi_success^" + path);
        assertTrue(new File(path).exists());
        Await.until("get_midi_success posted", () -> server.event("get_midi_success") != null);

        // For s2 Unity gets an empty midi path, and the server later receives get_midi_fail.
        ACMManager.getFileMidi("s2", 0);
        awaitUnity("midi_success^");
        Await.until("get_midi_fail posted", () -> server.event("get_midi_fail") != null);
    }

    @Test
    public void songEventsArePostedAndTheLastFourTellUnity() throws Exception {
        start();
        // Fetching s1's mp3 first makes its song data available; the last test shows song_start is
        // not posted without it.
        ACMManager.getFileMp3("s1", "normal", 0);
        awaitUnity("mp3_success^" + FileUtils.getFile("s1.mp3"));

        ACMManager.eventSongRequest("s1", "normal");
        ACMManager.eventSongStart("s1", "normal", 2, "tile");
        ACMManager.eventSongEnd("s1", "normal", 2, "tile");
        ACMManager.eventSongResult("s1", "normal", 2, "tile", 1, 80, 900, 60);
        ACMManager.eventSongFail("s1", "normal", 2, "tile", 1, 80, 900, 60, "high", "E1");
        // Only start, end, result and fail reach Unity, each as name^InHouseAcm; song_request goes
        // only to the server.
        for (String name : new String[] {"song_start", "song_end", "song_result", "song_fail"}) {
            awaitUnity(name + "^InHouseAcm");
        }
        Await.until("events posted", () -> server.event("song_fail") != null && server.event("song_request") != null);
        JSONObject fail = server.event("song_fail");
        // content_id is expected as [c1, c2], and score and obstacle hold the sixth and last
        // arguments, 80 and E1.
        assertEquals("[\"c1\",\"c2\"]", fail.getJSONArray("content_id").toString());
        assertEquals(80, fail.getInt("score"));
        assertEquals("E1", fail.getString("obstacle"));
        assertEquals("android", fail.getJSONObject("dataRequest").getString("platform"));
        assertEquals("Piano", server.event("song_request").getJSONObject("dataRequest").getString("product_name"));
    }

    @Test
    public void linkChoiceForMp3AndMidi() {
        start();
        String song = "{\"data\":[{\"song_id\":\"s3\",\"song_name\":\"Three\",\"content_link\":["
                + "{\"id\":\"a\",\"file_type\":\".mp3\",\"content_link\":\"" + server.url("/songs/a.mp3") + "\"},"
                + "{\"id\":\"b\",\"file_type\":\".mid\",\"content_link\":\"" + server.url("/songs/b.mid") + "\"},"
                + "{\"id\":\"c\",\"file_type\":\".blueprint\",\"content_link\":\"" + server.url("/songs/c.blueprint") + "\"},"
                + "{\"id\":\"d\",\"file_type\":\".mp3\",\"content_link\":\"" + server.url("/songs/d.mp3") + "\"}]}]}";
        ApiService.gI().config = new Gson().fromJson(song, Config.class);
        // mp3 gets d.mp3 even though a.mp3 comes first, and midi gets c.blueprint though b.mid is
        // listed; each is cached under its link's file name.
        ACMManager.getFileMp3("s3", "normal", 0);
        awaitUnity("mp3_success^" + FileUtils.getFile("d.mp3"));
        ACMManager.getFileMidi("s3", 0);
        awaitUnity("midi_success^" + FileUtils.getFile("c.blueprint"));
    }

    @Test
    public void songEventsNeedSongDataWhileTheRequestDoesNot() {
        start();
        // Here no file of s1 has been fetched, so Unity still hears song_start but the server gets
        // only song_request.
        ACMManager.eventSongStart("s1", "normal", 1, "tile");
        ACMManager.eventSongRequest("s1", "normal");
        awaitUnity("song_start^InHouseAcm");
        Await.until("song_request posted", () -> server.event("song_request") != null);
        // song_request, called after song_start, is awaited first, so song_start's absence is
        // checked only after the later event has arrived.
        assertNull(server.event("song_start"));
    }
}
