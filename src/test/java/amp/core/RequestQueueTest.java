/*
 * Tests RequestQueue on a file in a TemporaryFolder. PlatformConfig is overridden so that each
 * queue() call opens the same file, which lets a second queue play the part of a restarted app.
 * The tests cover dequeue order, what survives a restart, and skipping an entry that can't be read
 * back. They also cover holding requests without a policy type until updateWithConfig, and
 * dropping the oldest entry when the queue is full.
 */
package amp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import amp.shaded.json.JSONObject;
import amp.squareup.tape2.QueueFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The queue that holds requests while the server is out of reach. */
public class RequestQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RequestQueue queue() {
        final File file = new File(folder.getRoot(), "queue");
        return new RequestQueue(new PlatformConfig() {
            @Override
            File fileForPersistentStorage() {
                return file;
            }
        });
    }

    /**
     * Without withPolicyType the request lacks "policyType", which keeps it waiting for a config.
     */
    private static Request observe(String name, boolean withPolicyType) {
        JSONObject body = new JSONObject().put("name", name).put("sessionId", "s");
        if (withPolicyType) body.put("policyType", "amped");
        return Request.observeRequest(body);
    }

    private static List<String> names(List<Request> requests) {
        List<String> names = new ArrayList<>();
        for (Request request : requests) {
            // A config request has no body, so it is listed as just "config".
            names.add(request.type + (request.getBody() == null ? "" : ":" + request.getBody().getString("name")));
        }
        return names;
    }

    @Test
    public void memoryRequestsFirstThenPersistedInOrderAcrossRestarts() throws Exception {
        RequestQueue queue = queue();
        queue.enqueue(observe("a", true));
        queue.enqueue(Request.configRequest());
        queue.enqueue(observe("b", true));
        assertEquals(3, queue.size());
        // The config request comes out before observe:a although it was queued after it.
        assertEquals("[config, observe:a]", names(queue.dequeue(2)).toString());

        RequestQueue restarted = queue();
        // The queue reopened on the same file still holds observe:b, the one entry not yet
        // dequeued.
        assertEquals(1, restarted.size());
        assertEquals("[observe:b]", names(restarted.dequeue(10)).toString());
        assertNull(restarted.dequeue());

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        new PersistentRequestQueue.RequestConverter().toStream(observe("gone", true), stored);
        // ISO-8859-1 maps each byte to one char and back, so only the class name changes and the
        // entry can no longer be read.
        byte[] fromAnOldVersion = new String(stored.toByteArray(), StandardCharsets.ISO_8859_1)
                .replace("amp.core.Request", "amp.core.Requesx").getBytes(StandardCharsets.ISO_8859_1);
        QueueFile file = new QueueFile.Builder(new File(folder.getRoot(), "queue")).build();
        file.add(fromAnOldVersion);
        file.close();
        RequestQueue updated = queue();
        updated.enqueue(observe("c", true));
        // The renamed entry is skipped instead of failing the dequeue.
        assertEquals("an unreadable request is skipped", "[observe:c]", names(updated.dequeue(10)).toString());
    }

    @Test
    public void requestsWithoutPolicyTypeWaitForTheConfig() throws Exception {
        RequestQueue queue = queue();
        queue.enqueue(observe("waiting", false));
        Request other = observe("other", false);
        other.getBody().put("sessionId", "old");
        queue.enqueue(other);
        // Neither request has a policy type, so nothing is dequeued.
        assertEquals(0, queue.dequeue(10).size());

        queue.updateWithConfig("s", "amped", "#<AMPED_DEFAULT_POLICY>", 3);
        List<Request> sent;
        synchronized (GlobalLock.INSTANCE) {
            sent = queue.dequeue(10);
        }
        assertEquals("[observe:waiting, observe:other]", names(sent).toString());
        assertEquals("amped", sent.get(0).getBody().getString("policyType"));
        assertEquals(3, sent.get(0).getBody().getInt("configVersion"));
        // Only session "s" gets "amped" and version 3; the request from session "old" is set to
        // "unassigned".
        assertEquals("unassigned", sent.get(1).getBody().getString("policyType"));

        InMemoryRequestQueue mixed = new InMemoryRequestQueue();
        mixed.enqueue(observe("first", false));
        mixed.enqueue(observe("ready", true));
        mixed.enqueue(observe("last", false));
        SessionPolicyInfoHelper helper = new SessionPolicyInfoHelper();
        helper.updateWithConfig("s", "amped", "#<AMPED_DEFAULT_POLICY>", 3, mixed);
        // The test waits on an empty task sent to the helper's executor before it reads the queue.
        helper.getExecutor().submit(() -> { }).get();
        assertEquals("the pass keeps the order", "[observe:first, observe:ready, observe:last]",
                names(Arrays.asList(mixed.dequeue(), mixed.dequeue(), mixed.dequeue())).toString());
    }

    @Test
    public void aFullQueueDropsTheOldest() {
        RequestQueue queue = queue();
        // The loop runs MAX_QUEUE_SIZE + 1 times, one over the limit, so r0 is dropped and r1
        // becomes the head.
        for (int i = 0; i <= RequestQueue.MAX_QUEUE_SIZE; i++) {
            queue.enqueue(observe("r" + i, true));
        }
        assertEquals(RequestQueue.MAX_QUEUE_SIZE, queue.size());
        assertEquals("observe:r1", names(queue.dequeue(1)).get(0));
    }
}
