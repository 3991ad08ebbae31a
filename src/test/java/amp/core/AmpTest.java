/*
 * Tests the engine's public calls against a fresh AmpServer per test, which is shut down
 * afterwards. Engines come from amp() with a fixed 86400000 argument and an optional user id. The
 * tests cover config sync and posts to /api/core/v1/{key}/observe and /decide, session resume from
 * storage, single completion of loadRules, and the snapshot. Syncing and sending happen in the
 * background, so most checks go through Await.until, which also idles the main looper.
 */
package amp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import amp.shaded.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Await;

/** The engine's public calls against a local Amp server. */
@RunWith(RobolectricTestRunner.class)
public class AmpTest {
    private AmpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AmpServer();
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private Amp amp(String key, String userId) {
        return new Amp(app, key, server.config(), 86400000L, userId);
    }

    private static List<Object> loadRules(Amp amp, long timeout) {
        // The callback gets null on success and the error otherwise; storing "done" or the error
        // lets tests count callbacks and check that only one came.
        List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        amp.loadRules(timeout, error -> results.add(error == null ? "done" : error));
        return results;
    }

    @Test
    public void syncsTheConfigAndSendsObserveAndDecideToTheConfiguredDomain() {
        Amp amp = amp("send-key", null);
        // Waiting for the policy type lets the later observe body carry "policyType":"amped".
        Await.until("policy type assigned", () -> amp.getSession().getSessionPolicyType() != null);
        amp.observe("finish_game", Collections.<String, Object>singletonMap("score", 5));
        amp.decide("SpeedOfGame", Collections.singletonMap("speed", Arrays.asList(80, 60, 100, 130)));

        // The config GET already happened, because the policy type came from it.
        assertTrue(server.received("GET /config/send-key.json", ""));
        Await.until("observe posted", () -> server.received("POST /api/core/v1/send-key/observe", "\"policyType\":\"amped\""));
        Await.until("decide posted", () -> server.received("POST /api/core/v1/send-key/decide", "\"SpeedOfGame\""));
    }

    @Test
    public void sessionIsResumedFromStorageUntilANewOneStarts() {
        Amp first = amp("resume-key", "user-1");
        String id = first.getSession().getId();
        // The same key and user resume the stored id, while another user gets a new one.
        assertEquals(id, amp("resume-key", "user-1").getSession().getId());
        assertNotEquals(id, amp("resume-key", "user-2").getSession().getId());

        Amp again = amp("resume-key", null);
        again.startNewSession();
        String newId = again.getSession().getId();
        assertNotEquals(id, newId);
        // startNewSession stores the new session, so a later engine with no user resumes newId.
        assertEquals(newId, amp("resume-key", null).getSession().getId());

        InMemoryStorage noUser = new InMemoryStorage();
        noUser.setString("id", "stored");
        noUser.setLong("updated", System.currentTimeMillis());
        noUser.setLong("created", System.currentTimeMillis());
        noUser.setLong("ttl", 60000L);
        // A stored session with id, timestamps and ttl but no user id is not returned when asked
        // for with "user-1".
        assertNull("stored without a user id", new SessionDAO(noUser, new InMemoryStorage()).getSessionIfValid(null, "user-1"));

        Config endless = server.config();
        endless.set(ConfigurationOption.sessionLifetime, -1);
        Amp amp = new Amp(app, "endless-key", endless, 86400000L, null);
        // A lifetime of -1 must survive serialize and deserialize.
        assertEquals(-1, Session.deserialize(amp.getSession().serialize(), amp.getConfig(), null).getLifetime());
    }

    @Test
    public void loadRulesCompletesOnceOnSuccessFailureOrTimeout() throws Exception {
        List<Object> success = loadRules(amp("rules-ok", null), 5000);
        Await.until("success", () -> !success.isEmpty());

        // With the config failing, loadRules is still expected to report "done" rather than an
        // error.
        server.configResponse = new MockResponse().setResponseCode(500);
        Amp failing = amp("rules-fail", null);
        List<Object> failure = loadRules(failing, 5000);
        Await.until("failure", () -> !failure.isEmpty());
        failing.startNewSession();
        failing.startNewSession();
        failing.sync();
        // After two new sessions and a sync, exactly one config:fail listener is expected, read
        // inside GlobalLock.INSTANCE.
        Await.until("only the current session waits for the config", () -> {
            synchronized (GlobalLock.INSTANCE) {
                return ((EventHandlerImpl) failing.getEventHandler()).allEvents().get("config:fail").size() == 1;
            }
        });

        // Headers arrive after 1 s while loadRules waits 100 ms, so the call times out before the
        // config lands.
        server.configResponse = new MockResponse().setBody(AmpServer.configJson()).setHeadersDelay(1, TimeUnit.SECONDS);
        Amp slow = amp("rules-slow", null);
        List<Object> timeout = loadRules(slow, 100);
        Await.until("timeout", () -> !timeout.isEmpty());
        Await.until("late config", slow::isConfigUpdated);
        // Leaves 200 ms for a second callback, which the size check at the end would catch.
        Thread.sleep(200);

        assertEquals(Collections.singletonList("done"), success);
        assertEquals(Collections.singletonList("done"), failure);
        assertEquals(1, timeout.size());
        assertTrue(timeout.get(0) instanceof TimeoutException);
        // Once the config is in, loadRules reports "done" at once; the check follows the call with
        // no wait.
        assertEquals("policies already there", Collections.singletonList("done"), loadRules(slow, 100));
    }

    @Test
    public void snapshotDescribesSessionAndPolicies() {
        Amp amp = amp("snapshot-key", "user-9");
        Await.until("policy type assigned", () -> amp.getSession().getSessionPolicyType() != null);
        JSONObject snapshot = amp.createSnapshot();
        assertEquals("snapshot-key", snapshot.getString("key"));
        assertEquals("user-9", snapshot.getString("userId"));
        assertEquals(amp.getSession().getId(), snapshot.getString("sessionId"));
        // AmpServer's two policies have allocations 0 and 1, which sum to 1.0, and the amped one
        // gets the session.
        assertEquals(2, snapshot.getInt("policiesCount"));
        assertEquals(1.0, snapshot.getDouble("policiesAllocation"), 0.0001);
        assertEquals("amped", snapshot.getString("policyType"));
    }
}
