package amp.core;

import amp.shaded.json.JSONObject;

/**
 * Provides a custom snapshot payload.
 */
interface SnapshotDelegate {
    JSONObject createSnapshot();
}
