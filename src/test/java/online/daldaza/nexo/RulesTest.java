/*
 * Plain JUnit tests, without Robolectric, of three static rule sets: CallRules for invitation
 * validity and which peer is polite, InterpreterModeRules for what plays and shows given a state
 * snapshot, and AudioInputGate.process for passing microphone bytes on. Each test builds its JSON
 * with Api.json and walks the boundary cases one by one.
 */
package online.daldaza.nexo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the call jobs rest on: invitations, politeness, interpreter modes and the microphone gate. */
public class RulesTest {
    /**
     * UUID-shaped ids; CALL is accepted where a path-like id such as "../calls" is refused.
     */
    static final String ROOM = "11111111-2222-3333-4444-555555555555", CALL = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";

    /**
     * expiresIn is milliseconds after now, written as an ISO-8601 instant string in expires_at,
     * the form validInvitation and expires read back.
     */
    static JSONObject invitation(String call, long expiresIn, long now) {
        return Api.json("call_id", call, "room_id", ROOM, "from", Api.json("name", "Beto"), "expires_at", Instant.ofEpochMilli(now + expiresIn).toString());
    }

    @Test public void invitationsAreValidOnlyBeforeExpiryAndAtMost65SecondsAhead() {
        // One now serves both building and checking, so 65_000 and 65_001 sit exactly on either
        // side of the limit, and 0 means expiring at that very millisecond, which is refused.
        long now = System.currentTimeMillis();
        assertTrue(CallRules.validInvitation(invitation(CALL, 30_000, now), now));
        assertTrue(CallRules.validInvitation(invitation(CALL, 65_000, now), now));
        assertFalse(CallRules.validInvitation(invitation(CALL, 65_001, now), now));
        assertFalse(CallRules.validInvitation(invitation(CALL, 0, now), now));
        assertFalse(CallRules.validInvitation(invitation("../calls", 30_000, now), now));
        JSONObject anonymous = invitation(CALL, 30_000, now); anonymous.remove("from");
        assertFalse(CallRules.validInvitation(anonymous, now));
        JSONObject garbled = invitation(CALL, 30_000, now); garbled.remove("expires_at");
        assertEquals(0, CallRules.expires(garbled));
        assertFalse(CallRules.validInvitation(garbled, now));
    }

    @Test public void exactlyOneOfTwoPeersIsPolite() {
        // For two different ids exactly one side gets true whichever order they come in; the same
        // id on both sides gives false.
        assertTrue(CallRules.polite("b", "a") != CallRules.polite("a", "b"));
        assertFalse(CallRules.polite("a", "a"));
    }

    static JSONObject peer(String id, String mode, String session) { return Api.json("peer_id", id, "mode", mode, "session", session, "paused", false, "error", ""); }

    @Test public void interpreterModesDecideWhatIsPlayedAndShown() throws Exception {
        assertTrue(InterpreterModeRules.localEnabled(Api.json("mode", "voice")));
        assertTrue(InterpreterModeRules.localEnabled(Api.json("mode", "subtitles")));
        assertFalse(InterpreterModeRules.localEnabled(Api.json("mode", "off")));
        assertFalse(InterpreterModeRules.localEnabled(new JSONObject()));
        // me shows subtitles and other speaks by voice; each playVoice case below changes one of
        // session, kind or paused from the accepted one.
        JSONObject state = Api.json("self_id", "me", "peers", new JSONArray(List.of(peer("me", "subtitles", "s1"), peer("other", "voice", "s2"))));
        // The other person's voice plays only for its current session, never paused or failed.
        assertTrue(InterpreterModeRules.playVoice(state, Api.json("peer_id", "other", "session", "s2", "kind", "voice")));
        assertFalse(InterpreterModeRules.playVoice(state, Api.json("peer_id", "other", "session", "old", "kind", "voice")));
        assertFalse(InterpreterModeRules.playVoice(state, Api.json("peer_id", "other", "session", "s2", "kind", "text")));
        // Index 1 is other, so pausing it alone turns the accepted case into a refusal.
        state.optJSONArray("peers").optJSONObject(1).put("paused", true);
        assertFalse(InterpreterModeRules.playVoice(state, Api.json("peer_id", "other", "session", "s2", "kind", "voice")));
        // This phone's own voice is never played back.
        JSONObject own = Api.json("self_id", "me", "peers", new JSONArray(List.of(peer("me", "voice", "s1"))));
        assertFalse(InterpreterModeRules.playVoice(own, Api.json("peer_id", "me", "session", "s1", "kind", "voice")));
        // Own subtitles show only while no remote peer shows subtitles.
        JSONObject text = Api.json("peer_id", "me", "session", "s1", "kind", "text");
        assertTrue(InterpreterModeRules.showSubtitle(state, text));
        // other is in voice mode and does not count; only third, added with subtitles, hides mine
        // and becomes the peer subtitlePeer returns for me.
        state.optJSONArray("peers").put(peer("third", "subtitles", "s3"));
        assertFalse(InterpreterModeRules.showSubtitle(state, text));
        assertEquals("third", InterpreterModeRules.subtitlePeer(state, "me").optString("peer_id"));
        assertNull(InterpreterModeRules.peer(state, "nobody"));
    }

    @Test public void microphoneGateCopiesOnlyWhileOpenAndZeroesOnCancel() {
        // Twelve bytes with a 10-byte length leave bytes 11 and 12 as markers that no step may
        // touch.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        List<byte[]> sent = new ArrayList<>();
        AudioInputGate.process(buffer, 10, true, () -> false, sent::add);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, sent.get(0));
        assertEquals(0, buffer.position());
        AudioInputGate.process(buffer, 10, false, () -> false, sent::add);
        assertEquals(1, sent.size());
        RuntimeException failure = new RuntimeException("publish");
        // With the cancel check true and a consumer that throws, the exception must still come
        // out, and afterwards the first 10 bytes read 0 while 11 and 12 keep their values.
        assertThrows(RuntimeException.class, () -> AudioInputGate.process(buffer, 10, true, () -> true, bytes -> { throw failure; }));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 12}, buffer.array());
        assertThrows(IllegalArgumentException.class, () -> AudioInputGate.process(buffer, 13, true, () -> false, sent::add));
    }
}
