/*
 * Drives the static AmpAIManager facade under Robolectric. Before each test its isAlreadyInit and
 * mAmp fields are reset by reflection, so every test starts uninitialised. One test checks that a
 * second init keeps the first engine and that calls queue requests while the default domain is
 * unreachable. Another reads the session's EventHistory after the observation calls. The last lets
 * a separate Amp sync policies from an AmpServer under "speed-key" and shuts that server down,
 * then expects the facade under the same key to decide from those policies.
 */
package amp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.welvolia.scaleinference.AmpAIManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;

/** AmpAIManager as the game calls it; its engine uses the default domain, which is out of reach here. */
@RunWith(RobolectricTestRunner.class)
public class AmpAIManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this reset the engine from an earlier test would be kept, since a later init
        // does not replace it (see the second init below).
        setStatic("isAlreadyInit", false);
        setStatic("mAmp", null);
    }

    @Test
    public void initCreatesOneEngineThatQueuesRequestsWhileTheServerIsOutOfReach() throws Exception {
        // UnityInitScaleInference takes no activity, so it is supplied here first.
        UnityPlayer.currentActivity = activity;
        AmpAIManager.UnityInitScaleInference("game-key");
        Amp amp = engine();
        // A second init with another key must leave the same engine and its "game-key".
        AmpAIManager.InitScaleInference(activity, "other-key");
        assertSame(amp, engine());
        assertEquals("game-key", amp.getKey());
        assertNotNull(amp.getSession());

        AmpAIManager.FinishGame(10f, 100, 1, 1);
        // 80 is expected while no config could be loaded.
        assertEquals(80, AmpAIManager.DecideGetSpeed());
        RequestQueue queue = amp.getNetworkManager().queueManager.requestQueue;
        // FinishGame, DecideGetSpeed and the pending config fetch each leave one request, giving
        // 3.
        Await.until("observe, decide and config requests queued", () -> queue.size() == 3);
    }

    @Test
    public void observationsGoToTheSessionHistory() throws Exception {
        AmpAIManager.InitScaleInference(activity, "game-key");
        Amp amp = engine();
        EventHistory history = amp.getSession().getHistory();

        AmpAIManager.ObserveLastScoreUserPercent(50f, 100, 1, 2);
        AmpAIManager.FinishGame(70f, 100, 1, 2);
        AmpAIManager.FinishGame(80f, 100, 1, 3);
        AmpAIManager.UserRetention(3);
        AmpAIManager.Observation("{\"key\":\"level_up\",\"properties\":{\"level\":\"4\"}}");
        AmpAIManager.Observation("{\"key\":\"\",\"properties\":{\"level\":\"5\"}}");
        AmpAIManager.Observation("not json");

        // Read through Number because the stored numeric type may differ from the int passed in.
        assertEquals(50, ((Number) history.getObserveEvent("last_score_user_percent").getProperties().get("Score")).intValue());
        ExpressionEvent finish = history.getObserveEvent("finish_game");
        // Both FinishGame calls merge into one event with count 2, and count_play holds the last
        // call's fourth argument, 3.
        assertEquals(2, finish.getCount());
        assertEquals(3, finish.getProperties().get("count_play"));
        // Stored under the name "user_retension", with day as the string "3".
        assertEquals("3", history.getObserveEvent("user_retension").getProperties().get("day"));
        assertEquals("4", history.getObserveEvent("level_up").getProperties().get("level"));
        // Observation adds "os.family" = "android" to the given properties.
        assertEquals("android", history.getObserveEvent("level_up").getProperties().get("os.family"));
        // Empty keys and non-JSON input must leave no event named "".
        assertNull(history.getObserveEvent(""));

        String before = amp.getSession().getId();
        AmpAIManager.ObserveNewGameStart(90f, 100, 2, 1);
        assertNotEquals(before, amp.getSession().getId());
        // The history fetched before ObserveNewGameStart no longer holds finish_game afterwards.
        assertNull(history.getObserveEvent("finish_game"));
    }

    @Test
    public void decideGetSpeedFollowsThePoliciesSyncedUnderTheSameKey() throws Exception {
        AmpServer server = new AmpServer();
        Amp synced = new Amp(activity.getApplication(), "speed-key", server.config(), 86400000L, null);
        Await.until("policy type assigned", () -> synced.getSession().getSessionPolicyType() != null);
        // The server is gone before the facade starts, so its decisions can only come from what
        // the first engine stored under this key.
        server.server.shutdown();

        AmpAIManager.InitScaleInference(activity, "speed-key");
        // No finish_game in the session yet, so the rule for 100 applies.
        assertEquals(100, AmpAIManager.DecideGetSpeed());
        AmpAIManager.FinishGame(10f, 100, 1, 1);
        // FinishGame is now recorded, yet the earlier decision of 100 is expected to be reused.
        assertEquals("reused while cached", 100, AmpAIManager.DecideGetSpeed());
        AmpAIManager.ObserveNewGameStart(10f, 100, 2, 1);
        AmpAIManager.FinishGame(20f, 100, 2, 1);
        // After a new session and a finish in it, the event_count rule ranks 130 first.
        assertEquals("finished a game in this session", 130, AmpAIManager.DecideGetSpeed());
    }

    /**
     * Reads the private static engine from the facade.
     */
    private static Amp engine() throws Exception {
        Field field = AmpAIManager.class.getDeclaredField("mAmp");
        field.setAccessible(true);
        return (Amp) field.get(null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AmpAIManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
