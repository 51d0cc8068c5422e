/*
 * Sends JSON requests to one fixed HTTPS origin and returns the reply, using a shared pool of
 * three threads for callers. bytes checks the path, attaches the nexo_session cookie from the
 * WebView cookie store, writes an optional body, rejects any non-2xx status and caps how much is
 * read. request turns those bytes into a JSONObject. trusted is a separate check that a URL points
 * at the same host over HTTPS on the default port.
 */
package online.daldaza.nexo;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Utilidades fail-closed para pedir datos mínimos a la misma web de NEXO. */
final class Api {
    static final String ORIGIN = "https://app.example";
    static final ExecutorService IO = Executors.newFixedThreadPool(3);
    /**
     * Arguments alternate key, value, so json("a",1,"b",true) gives {"a":1,"b":true}. Each key
     * must be a String.
     */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i=0;i<kv.length;i+=2) o.put((String) kv[i], kv[i + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return o;
    }
    static String cookie() {
        String c = CookieManager.getInstance().getCookie(ORIGIN);
        // Returns only a non-empty nexo_session pair, trimmed. For "a=1; nexo_session=xyz" the
        // result is "nexo_session=xyz", and when there is no such pair the result is the empty
        // string.
        if (c != null) for (String p : c.split(";")) if (p.trim().startsWith("nexo_session=") && p.trim().length()>"nexo_session=".length()) return p.trim();
        return "";
    }
    /**
     * A malformed URL makes URI.create throw, and the catch turns that into false. A port of -1
     * means the URL names no explicit port.
     */
    static boolean trusted(String url) { try { URI u=URI.create(url); return "https".equals(u.getScheme()) && "app.example".equals(u.getHost()) && (u.getPort()==-1||u.getPort()==443) && u.getUserInfo()==null; } catch (Exception e) { return false; } }
    static byte[] bytes(String path, String method, JSONObject body) throws Exception {
        // The path must start with /api/ and contain neither ".." nor a backslash, so the request
        // stays under the API prefix of ORIGIN.
        if (!path.startsWith("/api/") || path.contains("..") || path.contains("\\")) throw new IOException("Ruta no permitida");
        // Redirects are not followed, so any 3xx status reaches the non-2xx check below and
        // throws.
        HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(12000); c.setRequestMethod(method); c.setRequestProperty("Cookie",cookie()); c.setRequestProperty("Origin",ORIGIN); c.setRequestProperty("Content-Type","application/json");
        try {
            if (body != null) { c.setDoOutput(true); try (OutputStream o=c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            int code=c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("NEXO respondió " + code);
            // The size is checked after each chunk, so reading stops as soon as the collected
            // bytes pass 4 MiB (4,194,304).
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] data=new byte[8192]; int n; while ((n=in.read(data))!=-1) { output.write(data,0,n); if (output.size()>4*1024*1024) throw new IOException("Respuesta demasiado grande"); } return output.toByteArray(); }
        } finally { c.disconnect(); }
    }
    /**
     * The body is decoded as UTF-8 and must be a single JSON object. A JSON array or text that is
     * not JSON throws JSONException.
     */
    static JSONObject request(String path, String method, JSONObject body) throws Exception { return new JSONObject(new String(bytes(path,method,body),StandardCharsets.UTF_8)); }
}
