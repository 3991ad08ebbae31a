package acm.welvolia.vn.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;

/**
 * A local ACM config service (POST /getConfig), country lookup, song files and event endpoint. Its
 * config holds song s1 (an mp3 and a midi link), song s2 with no links and song s3, whose mp3
 * download breaks off.
 */
class AcmServer {
    final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because dispatcher threads append while the test thread reads.
     */
    final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each entry is the inner object from the "data" string of one /event post.
     */
    final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Status for /getConfig; the body is still sent whatever the code is.
     */
    volatile int configCode = 200;
    /**
     * Null means each /getConfig answer is built by configJson with the current port.
     */
    volatile String configBody;
    volatile String countryBody = "{\"dataReturn\":\"VN\",\"resultCode\":1}";

    AcmServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Every path is recorded before routing, including malformed /event posts and
                // 404s.
                paths.add(path);
                try {
                    if (path.equals("/event")) {
                        // The body must be a JSON object whose "data" is a string holding another
                        // object: {"data":"{\"event_name\":\"x\"}"} adds {"event_name":"x"}.
                        events.add(new JSONObject(new JSONObject(request.getBody().readUtf8()).getString("data")));
                        return new MockResponse().setBody("{}");
                    }
                } catch (Exception e) {
                    // The try covers only the /event branch, so a parse failure gives 400 and adds
                    // no event.
                    return new MockResponse().setResponseCode(400);
                }
                if (path.equals("/getConfig")) return new MockResponse().setResponseCode(configCode).setBody(configBody != null ? configBody : configJson());
                if (path.equals("/country")) return new MockResponse().setBody(countryBody);
                if (path.startsWith("/songs/")) return new MockResponse().setBody("bytes of " + path);
                // The body goes out in 4-byte chunks and the socket drops partway, so a download
                // of s3.mp3 ends in an error.
                if (path.startsWith("/broken/")) return new MockResponse().setChunkedBody("bytes of " + path, 4)
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    String configJson() {
        return "{\"url_api\":\"" + url("/event") + "\",\"url_getCountry\":\"" + url("/country") + "\",\"data\":["
                + "{\"song_id\":\"s1\",\"song_name\":\"Song One\",\"content_link\":["
                + "{\"id\":\"c1\",\"file_type\":\".mp3\",\"content_link\":\"" + url("/songs/s1.mp3") + "\"},"
                + "{\"id\":\"c2\",\"file_type\":\".mid\",\"content_link\":\"" + url("/songs/s1.mid") + "\"}]},"
                + "{\"song_id\":\"s2\",\"song_name\":\"Song Two\",\"content_link\":[]},"
                + "{\"song_id\":\"s3\",\"song_name\":\"Song Three\",\"content_link\":["
                + "{\"id\":\"c3\",\"file_type\":\".mp3\",\"content_link\":\"" + url("/broken/s3.mp3") + "\"}]}]}";
    }

    JSONObject event(String name) {
        synchronized (events) {
            for (JSONObject event : events) {
                // optString yields "" when event_name is absent, so such events match only the
                // name ""; the first match wins and null means none.
                if (event.optString("event_name").equals(name)) return event;
            }
        }
        return null;
    }
}
