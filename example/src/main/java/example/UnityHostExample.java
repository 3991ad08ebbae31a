/*
 * Does the Unity player's part for this SDK, under Robolectric: creates the activity, sets
 * UnityPlayer.currentActivity and calls the static entries that the game calls, with input from -D
 * properties. It prints what each call returns; the UnityPlayer stand-in prints every message that
 * reaches Unity. The README gives the command; it runs with or without the stand-in server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import acm.welvolia.vn.sdk.ACMManager;
import acm.welvolia.vn.sdk.Servlet.ApiService;

import amp.core.Amp;
import amp.core.Config;
import amp.core.ConfigurationOption;
import amp.core.Log;
import amp.core.LogLevel;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.BELDEVIA.AndroidPlugin.AndroidPlugin;
import com.unity3d.player.UnityPlayer;
import com.welvolia.scaleinference.AmpAIManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class UnityHostExample {
    private static final String SERVER = "http://127.0.0.1:8731";

    @Test
    public void run() {
        // Shows the Amp requests that are sent, and those queued while the server is out of reach.
        Log.setLogLevel(LogLevel.DEBUG);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // AmpAIManager's engine uses the default domain, so an engine with the same key syncs the
        // policies from the server first, into the storage that AmpAIManager's engine starts from.
        String ampKey = System.getProperty("amp.key", "speed-key");
        Amp synced = new Amp(activity.getApplication(), ampKey, new Config(Collections.<ConfigurationOption, Object>singletonMap(
                ConfigurationOption.domain, System.getProperty("amp.domain", SERVER))), 86400000L, null);
        AtomicReference<Object> rules = new AtomicReference<>();
        synced.loadRules(5000, error -> rules.set(error == null ? "loaded" : error));
        waitFor(() -> rules.get() != null, 6000);
        print("Amp.loadRules(" + ampKey + ")", rules.get());

        String configKey = System.getProperty("acm.key", "demo-key");
        print("ACMManager.activeUnity", ACMManager.activeUnity("example-advertising-id;Example Game;" + configKey));
        ACMManager.setUrl(System.getProperty("acm.url", SERVER + "/getConfig"), configKey);
        print("config loaded", waitFor(() -> ApiService.gI().config != null, 5000));

        String song = System.getProperty("song", "song1");
        ACMManager.getFileMp3(song, "classic", 0);
        ACMManager.getFileMidi(song, 0);
        // Unity hears of a failed download too, as the same key with an empty path.
        waitFor(() -> sentToUnity("mp3_success") != null && sentToUnity("midi_success") != null, 5000);
        print("mp3 file sent to Unity", sentToUnity("mp3_success"));
        print("midi file sent to Unity", sentToUnity("midi_success"));
        ACMManager.eventSongRequest(song, "classic");
        ACMManager.eventSongStart(song, "classic", 0, "normal");
        ACMManager.eventSongEnd(song, "classic", 0, "normal");
        ACMManager.eventSongResult(song, "classic", 0, "normal", 1, 10, 2, 0);
        ACMManager.eventSongFail(song, "classic", 0, "normal", 1, 3, 2, 40, "low", "none");

        AmpAIManager.UnityInitScaleInference(ampKey);
        AmpAIManager.ObserveNewGameStart(0f, 100, 1, 1);
        AmpAIManager.ObserveLastScoreUserPercent(50f, 100, 1, 1);
        AmpAIManager.FinishGame(120f, 100, 1, 1);
        AmpAIManager.UserRetention(1);
        AmpAIManager.Observation(System.getProperty("observation", "{\"key\":\"level_up\",\"properties\":{\"level\":\"2\"}}"));
        print("AmpAIManager.DecideGetSpeed", AmpAIManager.DecideGetSpeed());

        AndroidPlugin plugin = new AndroidPlugin(activity);
        print("AndroidPlugin.SetConfigScaleInference", plugin.SetConfigScaleInference(100));
        print("AndroidPlugin.GetConfigScaleInference", plugin.GetConfigScaleInference());

        // Lets the posted events and Amp requests go out before the run ends.
        waitFor(() -> false, 3000);
        print("messages that reached Unity", UnityPlayer.messages.size());
    }

    /** The data of the last message to Unity with this key, or null if none came. */
    private static String sentToUnity(String key) {
        String data = null;
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                if (message.contains(": " + key + "^")) {
                    data = message.substring(message.indexOf('^') + 1);
                }
            }
        }
        return data;
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until done holds or time is up. */
    private static boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    private static void print(String call, Object result) {
        System.out.println("EXAMPLE " + call + " -> " + result);
    }
}
