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

import org.json.JSONObject;

/**
 * A local ACM config service (POST /getConfig), country lookup, song files and event endpoint. Its
 * config holds song s1 (an mp3 and a midi link) and song s2 with no links.
 */
class AcmServer {
    final MockWebServer server = new MockWebServer();
    final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    volatile int configCode = 200;

    AcmServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                try {
                    if (path.equals("/event")) {
                        events.add(new JSONObject(new JSONObject(request.getBody().readUtf8()).getString("data")));
                        return new MockResponse().setBody("{}");
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
                if (path.equals("/getConfig")) return new MockResponse().setResponseCode(configCode).setBody(configJson());
                if (path.equals("/country")) return new MockResponse().setBody("{\"dataReturn\":\"VN\",\"resultCode\":1}");
                if (path.startsWith("/songs/")) return new MockResponse().setBody("bytes of " + path);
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
                + "{\"song_id\":\"s2\",\"song_name\":\"Song Two\",\"content_link\":[]}]}";
    }

    JSONObject event(String name) {
        synchronized (events) {
            for (JSONObject event : events) {
                if (event.optString("event_name").equals(name)) return event;
            }
        }
        return null;
    }
}
