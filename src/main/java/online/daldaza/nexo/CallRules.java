/*
 * Validates incoming call invitations and decides which of two peers takes the polite role.
 */
package online.daldaza.nexo;

import java.time.Instant;

import org.json.JSONObject;

final class CallRules {
    static long expires(JSONObject invitation) { try { return Instant.parse(invitation.optString("expires_at")).toEpochMilli(); } catch (Exception error) { return 0; } }
    /**
     * The expiry must be strictly after now and no more than 65 seconds ahead. now+60000 passes
     * and now+70000 fails. An expires_at that cannot be parsed gives 0, which fails.
     */
    static boolean validInvitation(JSONObject invitation,long now) { return invitation.optString("call_id").matches("[0-9a-f-]{36}") && invitation.optString("room_id").matches("[0-9a-f-]{36}") && invitation.optJSONObject("from")!=null && expires(invitation)>now && expires(invitation)<=now+65_000; }
    /**
     * Returns true when own sorts lexicographically after peer. Equal ids give false on both
     * sides.
     */
    static boolean polite(String own,String peer) { return own.compareTo(peer)>0; }
}
