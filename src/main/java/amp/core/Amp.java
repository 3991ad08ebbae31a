package amp.core;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android entry: storage in SharedPreferences and the request queue in the app's files dir. A
 * session is held from the start; observe and decide go to the current session.
 */
public class Amp extends CoreAmp {

    private final Context context;

    /**
     * @param sessionTTL how long the session stays valid without a call, in milliseconds
     * @param userId null gives a random one
     */
    public Amp(Context context, String key, Config config, long sessionTTL, String userId) {
        super(key, config, new AndroidPlatformConfig(context));
        this.context = context;
        session(userId, sessionTTL);
    }

    /**
     * The device, time and app context is observed too; the caller's properties win.
     */
    public void observe(String name, Map<String, Object> properties) {
        Map<String, Object> all = new HashMap<>(DeviceUtils.defaultContext(context));
        if (properties != null) {
            all.putAll(properties);
        }
        getSession().observe(name, all);
    }

    public Map<String, Object> decide(String name, Map<String, ?> candidates) {
        return getSession().decide(name, (Map<String, List<Object>>) candidates);
    }
}
