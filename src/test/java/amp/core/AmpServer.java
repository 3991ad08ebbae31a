/*
 * Local Amp server on loopback that records each request as "METHOD path body". It answers
 * /config/ paths with the swappable configResponse and everything else with "{}". config() builds
 * a Config whose domain points here, and received() searches the recorded lines. configJson holds
 * a default policy with allocation 0 and an amped policy with allocation 1 that decides
 * SpeedOfGame.
 */
package amp.core;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local Amp server: GET /config/{key}.json answers configResponse, every POST answers {}. Its
 * config has a policy for SpeedOfGame: 130 once a game was finished in the session, otherwise 100.
 */
class AmpServer {
    final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because dispatcher threads append while tests search.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a test can swap in a failing or delayed answer; the same MockResponse is
     * returned for every config request.
     */
    volatile MockResponse configResponse = new MockResponse().setBody(configJson());

    AmpServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // GET requests have empty bodies, so their line ends in a space.
                requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
                return request.getPath().startsWith("/config/") ? configResponse : new MockResponse().setBody("{}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    Config config() {
        return new Config(Collections.<ConfigurationOption, Object>singletonMap(
                ConfigurationOption.domain, "http://127.0.0.1:" + server.getPort()));
    }

    /**
     * True if any line starts with start and contains part; part "" matches any line with that
     * start.
     */
    boolean received(String start, String part) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(start) && request.contains(part)) return true;
            }
        }
        return false;
    }

    static String configJson() {
        List<Map<String, Object>> raw = Collections.singletonList(
                Collections.<String, Object>singletonMap("speed", Arrays.asList(80, 60, 100, 130)));
        // The decisions map is keyed by the id derived from the name and the same speed list the
        // tests pass to decide.
        String dp = Policy.decisionPointId("SpeedOfGame", raw);
        // Rules are listed in order: with at least one finish_game event, 130 is ranked first;
        // otherwise the always-true rule ranks 100 first, with limit 1.
        return "{\"version\":3,\"policies\":["
                + "{\"id\":\"#<DEFAULT_POLICY>\",\"type\":\"default\",\"allocation\":0},"
                + "{\"id\":\"#<AMPED_DEFAULT_POLICY>\",\"type\":\"amped\",\"allocation\":1,\"decisions\":{\"" + dp + "\":"
                + "{\"dp\":{\"name\":\"SpeedOfGame\",\"limit\":1},\"rules\":["
                + "{\"condition\":[\"gte\",[\"event_count\",\"finish_game\",\"\"],1],"
                + "\"rankings\":[{\"weight\":1,\"ranking\":[[\"eq\",[\"last_property\",\"SpeedOfGame\",\"speed\",\"\"],130]]}]},"
                + "{\"condition\":[\"true\"],"
                + "\"rankings\":[{\"weight\":1,\"ranking\":[[\"eq\",[\"last_property\",\"SpeedOfGame\",\"speed\",\"\"],100]]}]}"
                + "]}}}]}";
    }
}
