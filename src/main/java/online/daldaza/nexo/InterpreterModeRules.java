/*
 * Decides, from a JSON config with a mode, a self_id and a peers array, whether the interpreter
 * runs locally and whether an incoming voice or text event should be played or shown. Peer lookup
 * by peer_id feeds both subtitle selection and event checks. A remote peer in subtitles mode takes
 * precedence over the local device's own subtitles.
 */
package online.daldaza.nexo;

import org.json.JSONArray;
import org.json.JSONObject;

final class InterpreterModeRules {
    static boolean localEnabled(JSONObject config) {
        String mode = config.optString("mode");
        return mode.equals("voice") || mode.equals("subtitles");
    }

    /**
     * Returns the first peers entry whose peer_id equals id, or null when the array is absent or
     * nothing matches; id must not be null.
     */
    static JSONObject peer(JSONObject config, String id) {
        JSONArray peers = config.optJSONArray("peers");
        if (peers != null) for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i);
            if (peer != null && id.equals(peer.optString("peer_id"))) return peer;
        }
        return null;
    }
    /**
     * Finds the first peer other than self_id whose mode is subtitles, or null if there is none.
     */
    private static JSONObject remoteSubtitles(JSONObject config) {
        JSONArray peers = config.optJSONArray("peers");
        if (peers != null) for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i);
            if (peer != null && !peer.optString("peer_id").equals(config.optString("self_id"))
                    && peer.optString("mode").equals("subtitles")) return peer;
        }
        return null;
    }
    /**
     * Prefers the peer named by id when it is in subtitles mode, unless id is self and a remote
     * subtitles peer exists; then that remote peer, then self if it is in subtitles mode. For
     * example, with id equal to self and both self and peer B in subtitles mode, B is returned.
     */
    static JSONObject subtitlePeer(JSONObject config, String id) {
        JSONObject remote = remoteSubtitles(config);
        JSONObject shown = peer(config, id);
        if (shown != null && shown.optString("mode").equals("subtitles")
                && (remote == null || !id.equals(config.optString("self_id")))) return shown;
        if (remote != null) return remote;
        JSONObject own = peer(config, config.optString("self_id"));
        return own != null && own.optString("mode").equals("subtitles") ? own : null;
    }
    /**
     * Accepts the event's peer only when its session matches the event's, it is not paused and its
     * error text is empty.
     */
    private static JSONObject validPeer(JSONObject config, JSONObject event) {
        JSONObject peer = peer(config, event.optString("peer_id"));
        return peer != null && peer.optString("session").equals(event.optString("session"))
                && !peer.optBoolean("paused") && peer.optString("error").isEmpty() ? peer : null;
    }
    static boolean playVoice(JSONObject config, JSONObject event) {
        JSONObject peer = validPeer(config, event);
        // Voice events from this device itself are never played.
        return peer != null && peer.optString("mode").equals("voice") && event.optString("kind").equals("voice")
                && !event.optString("peer_id").equals(config.optString("self_id"));
    }
    static boolean showSubtitle(JSONObject config, JSONObject event) {
        JSONObject peer = validPeer(config, event);
        return peer != null && peer.optString("mode").equals("subtitles")
                && event.optString("kind").equals("text")
                && (!event.optString("peer_id").equals(config.optString("self_id"))
                || remoteSubtitles(config) == null);
    }
    private InterpreterModeRules() {}
}
