/*
 * Hosts one WebView page served from the app's bundled assets and bridges it to Android. The page
 * posts JSON envelopes through the Bridge object. Each envelope is moved to the main thread and
 * dispatched by handle, which answers through window.__liftReply using the envelope's id. Files
 * come in through launch intents, the document pickers and the page's image chooser; reads run on
 * background threads and post their results back through the ui handler. Incoming files wait in
 * pending until the page reports ready, and recents are kept in shared preferences but listed only
 * while a persisted read grant exists.
 */
package com.ixrivio.lift3d;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "Lift3D";
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, PICK for the
     * page's image chooser and OPEN and SAVE for the document requests.
     */
    private static final int OPEN = 1, SAVE = 2, PICK = 3;

    private WebView web;
    /**
     * Handler on the main looper: background reads and bridge calls post through it, so WebView
     * calls and the fields below are touched only on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by the page's "ready" message and cleared by close(); while false, take() queues files
     * in pending instead of calling into the page.
     */
    private boolean ready;
    /**
     * Each entry is {name, base64}; entries are delivered in arrival order on "ready" and then
     * cleared.
     */
    private final List<String[]> pending = new ArrayList<>();   // files that arrived before the page was up
    /**
     * Only OPEN is ever used as a key, so a second open request before the first result overwrites
     * the earlier reply id.
     */
    private final Map<Integer, Integer> picks = new HashMap<>(); // request code → JS reply id
    /**
     * Save state held between the "save" message and the SAVE result; a newer save replaces it,
     * and saveBytes is cleared once consumed.
     */
    private byte[] saveBytes;
    private String saveName;
    private int saveId;
    /**
     * Keyed by the display name read back after writing, which is the name the page receives and
     * later sends as "path" in openFile; it lives only in memory.
     */
    private final Map<String, Uri> saved = new HashMap<>();      // last save URI by name

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            web = new WebView(this);
            // Backstop colour behind the page, a dark tone rather than white.
            web.setBackgroundColor(Color.parseColor("#10141d"));
            setContentView(web);
            immersive();

            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);       // localStorage
            s.setAllowFileAccess(false);         // the page is assets, always served over https
            s.setAllowContentAccess(false);
            s.setUseWideViewPort(true);          // honour the page's viewport units; don't
            s.setLoadWithOverviewMode(true);     // render at desktop width and zoom out
            s.setTextZoom(100);                  // keep the CSS rem font sizes literal
            s.setSupportZoom(false);
            s.setMediaPlaybackRequiresUserGesture(false);
            // The page sees this object as window.LiftAndroid; only its @JavascriptInterface
            // methods are callable from script.
            web.addJavascriptInterface(new Bridge(), "LiftAndroid");

            web.setWebChromeClient(new WebChromeClient() {
                @Override
                    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                            FileChooserParams params) {
                        // Only one chooser callback can be outstanding, so an older one is
                        // answered with null (a cancel) before it is replaced, and the page is not
                        // left waiting.
                        if (pickCb != null) pickCb.onReceiveValue(null);
                        pickCb = cb;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg", "image/webp"});
                        // If no activity can take the intent, the callback is cleared and answered
                        // with null at once.
                        try { startActivityForResult(i, PICK); }
                        catch (Exception e) { pickCb = null; cb.onReceiveValue(null); }
                        // Returning true tells WebView that cb is answered here or later, in
                        // onActivityResult.
                        return true;
                    }
            });

            web.setWebViewClient(new WebViewClient() {
                @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                        // Every request, whatever its host, is answered by asset(), which gives
                        // 404 for anything outside the asset prefix, so no request falls through
                        // to the network.
                        return asset(req.getUrl());
                    }
                @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                        // Returning true cancels every navigation the page tries, link clicks
                        // included.
                        return true; // everything stays inside the app
                    }
            });

            // Runs before the page loads, so ready is still false and any file from the launch
            // intent waits in pending.
            take(getIntent());                   // a file that opened us
            // This host and prefix match the checks in asset(), so the page resolves to
            // assets/web/index.html.
            web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
        }

    // Serve the bundled page from the app's assets under a real https origin.
    private WebResourceResponse asset(Uri u) {
        String path = u.getPath();
        // Rejects other hosts, paths outside /assets/web/ and any path containing "..", which
        // keeps lookups inside assets/web.
        if (!"appassets.androidplatform.net".equals(u.getHost()) || path == null
                || !path.startsWith("/assets/web/") || path.contains(".."))
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null);
        // Strips the "/assets/" prefix to get the asset name, e.g. "/assets/web/app.js" becomes
        // "web/app.js".
        String name = path.substring("/assets/".length());
        String mime;
        // The extension is the text after the last dot; a name with no dot yields the whole name,
        // which falls to the default type.
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "html": mime = "text/html"; break;
            case "js":   mime = "text/javascript"; break;
            case "css":  mime = "text/css"; break;
            case "png":  mime = "image/png"; break;
            case "svg":  mime = "image/svg+xml"; break;
            case "ttf":  mime = "font/ttf"; break;
            case "json": mime = "application/json"; break;
            default:     mime = "application/octet-stream";
        }
        try {
            // getAssets().open throws for a missing file, and the catch below turns that into a
            // 404.
            WebResourceResponse r = new WebResourceResponse(mime, "utf-8", getAssets().open(name));
            Map<String, String> h = new HashMap<>();
            // Every asset response carries a wildcard CORS header.
            h.put("Access-Control-Allow-Origin", "*");
            r.setResponseHeaders(h);
            return r;
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest intent.
        setIntent(intent);
        take(intent);
    }

    // Immersive: the page paints under the system bars.
    private void immersive() {
        // Lets content draw under the system bars; the insets controller then hides them.
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController wic = getWindow().getInsetsController();
        if (wic != null) {
            wic.hide(WindowInsets.Type.systemBars());
            // A swipe shows the bars briefly, and they hide again by themselves.
            wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Regaining focus, for example after a dialog or picker, hides the bars again.
        if (focus) immersive();
    }

    // ACTION_VIEW or ACTION_SEND in → the page receives the bytes via Lift.openData.
    private void take(Intent i) {
        if (i == null) return;
        // VIEW carries the file as its data URI, SEND as EXTRA_STREAM; any other action, or a
        // missing URI, is ignored.
        Uri uri = Intent.ACTION_VIEW.equals(i.getAction()) ? i.getData()
            : Intent.ACTION_SEND.equals(i.getAction())
            ? i.getParcelableExtra(Intent.EXTRA_STREAM) : null;
        if (uri == null) return;
        // Reading and base64 encoding run off the main thread. The ready check runs inside the
        // posted runnable, on the main thread, so it sees the current value.
        new Thread(() -> {
            try {
                String name = nameOf(uri);
                String b64 = android.util.Base64.encodeToString(read(uri), android.util.Base64.NO_WRAP);
                ui.post(() -> {
                    if (ready) openInPage(name, b64);
                    else pending.add(new String[] {name, b64});
                });
            } catch (Exception e) { Log.w(TAG, "open with: " + e); }
        }).start();
    }

    private void openInPage(String name, String b64) {
        // JSONObject.quote turns both strings into escaped JS string literals, so quotes in a file
        // name cannot break the script.
        web.evaluateJavascript("Lift.openData(" + JSONObject.quote(name) + ", "
            + JSONObject.quote(b64) + ")", null);
    }

    private String nameOf(Uri u) {
        String name = null;
        // Asks the provider for DISPLAY_NAME; any query failure is swallowed and the fallbacks
        // below are used.
        try (Cursor c = getContentResolver().query(u, new String[] {OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        // Fallback order is display name, then the URI's last path segment, then "drawing".
        if (name == null) { name = u.getLastPathSegment(); if (name == null) name = "drawing"; }
        return name;
    }

    private byte[] read(Uri u) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(u)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Copies 64 KiB at a time until end of stream; the whole file is held in memory and
            // later base64 encoded as one string.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // ——— page → native ———

    private void reply(int id, Object value) {
        // Always hand window.__liftReply a JSON *string*: strings are
        // escaped as one, and anything else — a number, a boolean, an
        // object, null — is stringified rather than interpolated raw.
        String json = value == null ? "null"
            : value instanceof String ? JSONObject.quote((String) value)
            : value.toString();
        // The value is JSON-encoded and then quoted again, so the page always gets a string:
        // reply(5, true) runs window.__liftReply(5, "true"), and reply(5, "a") passes the JSON
        // text "a" with its quotes escaped.
        web.evaluateJavascript("window.__liftReply(" + id + ", " + JSONObject.quote(json) + ")", null);
    }

    private SharedPreferences store() {
        // All persisted state is in this private file: "prefs" holds a JSON object and "recent" a
        // JSON array.
        return getSharedPreferences("lift3d", MODE_PRIVATE);
    }

    // Every message the page can send. Each call arrives as {id, msg}
    // and is answered through window.__liftReply.
    private void handle(int id, JSONObject m) {
        // A missing action gives "", which reaches the default branch.
        String action = m.optString("action");
        try {
            switch (action) {
                case "ready":
                    ready = true;
                    for (String[] f : pending) openInPage(f[0], f[1]);
                    pending.clear();
                    reply(id, true);
                    break;

                case "title":
                    // Acknowledged with true and nothing else.
                    reply(id, true);
                    break;

                case "log":
                    Log.i(TAG, "page: " + m.optString("text"));
                    reply(id, true);
                    break;

                case "prefs": {
                    // Every prefs call reads the stored object; with op "set" it first applies the
                    // change and saves it, and the reply is always the whole object. A null or
                    // JSON null value removes the key.
                    JSONObject prefs = new JSONObject(store().getString("prefs", "{}"));
                    if ("set".equals(m.optString("op"))) {
                        String key = m.optString("key");
                        Object val = m.opt("value");
                        if (val == null || val == JSONObject.NULL) prefs.remove(key);
                        else prefs.put(key, val);
                        store().edit().putString("prefs", prefs.toString()).apply();
                    }
                    reply(id, prefs);
                    break;
                }

                case "recent":
                    reply(id, recents());
                    break;

                case "openRecent": {
                    // The path is a URI string as stored by noteRecent. The data reaches the page
                    // before the reply, and a read failure answers false.
                    Uri u = Uri.parse(m.optString("path"));
                    new Thread(() -> {
                        try {
                            String name = nameOf(u);
                            String b64 = android.util.Base64.encodeToString(read(u), android.util.Base64.NO_WRAP);
                            ui.post(() -> { openInPage(name, b64); reply(id, true); });
                        } catch (Exception e) { ui.post(() -> reply(id, false)); }
                    }).start();
                    break;
                }

                case "open": {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                            "application/pdf", "image/svg+xml", "image/png", "image/jpeg", "image/webp",
                            "application/zip", "application/octet-stream"});
                    // The reply id is held until the OPEN result arrives in onActivityResult.
                    picks.put(OPEN, id);
                    startActivityForResult(i, OPEN);
                    break;
                }

                case "save": {
                    saveName = m.optString("name", "Lift 3D");
                    // A malformed base64 payload throws, and the catch at the end of handle
                    // answers null.
                    saveBytes = android.util.Base64.decode(m.optString("b64"), android.util.Base64.DEFAULT);
                    saveId = id;
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(mimeOf(saveName));
                    i.putExtra(Intent.EXTRA_TITLE, saveName);
                    startActivityForResult(i, SAVE);
                    break;
                }

                case "openFile": {
                    // Only names written through SAVE while this process is alive are found;
                    // otherwise the page gets false.
                    Uri kept = saved.get(m.optString("path"));
                    if (kept == null) { reply(id, false); break; }
                    Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(kept, mimeOf(m.optString("path")))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(i);
                        reply(id, true);
                    } catch (Exception e) { reply(id, false); }
                    break;
                }

                case "reveal":
                    // Always answered with false.
                    reply(id, false);
                    break;

                case "copyImage": {
                    // Hand the image to the system share sheet.
                    File dir = new File(getCacheDir(), "share");
                    dir.mkdirs();
                    File png = new File(dir, "Lift 3D.png");
                    try (java.io.OutputStream o = new FileOutputStream(png)) {
                        o.write(android.util.Base64.decode(m.optString("b64"), android.util.Base64.DEFAULT));
                    }
                    // Uri.encode turns the space into %20, giving ".../share/Lift%203D.png".
                    Uri share = Uri.parse("content://com.ixrivio.lift3d.files/share/"
                        + Uri.encode(png.getName()));
                    Intent i = new Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, share).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also set as ClipData, so the read-grant flag reaches the
                    // chooser's target.
                    i.setClipData(ClipData.newRawUri("Lift 3D", share));
                    startActivity(Intent.createChooser(i, "Share image"));
                    // True means the chooser was launched, not that anything was shared.
                    reply(id, true);
                    break;
                }

                case "kbtup": {
                    // Not available on this platform.
                    JSONObject none = new JSONObject();
                    // Answers a fixed failure object with ok false and an error text.
                    none.put("ok", false);
                    none.put("error", "KBTUP is a Mac app");
                    reply(id, none);
                    break;
                }

                case "shape":
                    // No native shape kit here: answer with an empty list.
                    reply(id, new JSONArray());
                    break;

                case "licence":
                    // The result is posted through ui, so reply runs on the main thread whatever
                    // thread the callback comes from.
                    Licence.handle(MainActivity.this, m, r -> ui.post(() -> reply(id, r)));
                    break;

                default:
                    reply(id, null);               // unknown action
                    break;
            }
        } catch (Exception e) {
            // A failing branch is logged and answered with null; branches that start a thread or a
            // picker answer later instead.
            Log.w(TAG, action + ": " + e);
            reply(id, null);
        }
    }

    /**
     * Matches by suffix, ignoring case: "Model.GLB" gives model/gltf-binary, and unlisted suffixes
     * give application/octet-stream.
     */
    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".glb")) return "model/gltf-binary";
        if (n.endsWith(".usdz")) return "model/vnd.usdz+zip";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    // ——— recents: persisted URIs, so relaunch still opens them ———

    private JSONArray recents() throws Exception {
        // Filters the stored list against the current persisted grants. Entries without a grant
        // are skipped but stay stored, and at most 10 are returned.
        JSONArray raw = new JSONArray(store().getString("recent", "[]"));
        JSONArray live = new JSONArray();
        List<Uri> granted = new ArrayList<>();
        for (UriPermission p : getContentResolver().getPersistedUriPermissions())
            granted.add(p.getUri());
        for (int i = 0; i < raw.length() && live.length() < 10; i++) {
            JSONObject e = raw.getJSONObject(i);
            if (granted.contains(Uri.parse(e.getString("path")))) live.put(e);
        }
        return live;
    }

    /**
     * Puts this URI first, drops any older entry with the same path and keeps at most 10; noting B
     * on a stored [A, B] gives [B, A]. Any failure leaves the list unchanged.
     */
    private void noteRecent(Uri u, String name) {
        try {
            JSONArray raw = new JSONArray(store().getString("recent", "[]"));
            JSONArray next = new JSONArray();
            JSONObject e = new JSONObject();
            // dir is always stored as an empty string.
            e.put("name", name); e.put("dir", "");
            e.put("path", u.toString());
            next.put(e);
            for (int i = 0; i < raw.length() && next.length() < 10; i++)
                if (!raw.getJSONObject(i).getString("path").equals(u.toString()))
                    next.put(raw.getJSONObject(i));
            store().edit().putString("recent", next.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ——— results ———

    private ValueCallback<Uri[]> pickCb;

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled or failed picker gives a null uri, which each branch answers as a cancel or
        // null.
        Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;

        if (code == PICK) {
            // pickCb is cleared before the answer so the same callback is never answered twice.
            ValueCallback<Uri[]> cb = pickCb; pickCb = null;
            if (cb != null) cb.onReceiveValue(uri != null ? new Uri[] {uri} : null);
            return;
        }
        if (code == OPEN) {
            Integer id = picks.remove(OPEN);
            // No recorded id means there is no page call to answer.
            if (id == null) return;
            if (uri == null) { reply(id, null); return; }
            // The persisted read grant is what lets recents() list this file after a relaunch; if
            // taking it fails, the file is opened but is not listed by recents().
            try { getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            new Thread(() -> {
                try {
                    String name = nameOf(uri);
                    byte[] b = read(uri);
                    JSONObject r = new JSONObject();
                    r.put("name", name);
                    r.put("b64", android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP));
                    // noteRecent runs on the main thread, then the page gets {name, b64}.
                    ui.post(() -> { noteRecent(uri, name); reply(id, r); });
                } catch (Exception e) { ui.post(() -> reply(id, null)); }
            }).start();
            return;
        }
        if (code == SAVE) {
            // Taking and clearing the bytes first keeps a later result from writing them again.
            byte[] b = saveBytes; saveBytes = null;
            if (uri == null || b == null) { reply(saveId, null); return; }
            // Mode "wt" truncates, so a shorter save leaves none of the old file's bytes behind.
            try (java.io.OutputStream o = getContentResolver().openOutputStream(uri, "wt")) {
                o.write(b);
                // The name is read back from the provider, so it can differ from saveName if the
                // picker changed it.
                String name = nameOf(uri);
                saved.put(name, uri);
                reply(saveId, name);
            } catch (Exception e) { reply(saveId, null); }
        }
    }

    // ——— Back: the app backs out like a native tool ———

    @Override public void onBackPressed() {
        // Ask the page: is anything open above the canvas (a popup, the
        // side panel, a selection)? Escape closes that first. Otherwise,
        // is a drawing open, and does it have unsaved changes?
        web.evaluateJavascript(
                "(function(){var open=!document.querySelector('#exportMenu').hidden||"
                + "!document.querySelector('#prefs').hidden||"
                + "document.querySelector('#panel.open,#panel.show')||"
                + "(window.Lift&&Lift._selIds&&Lift.stats()&&Lift._selIds().length);"
                + "if(open){document.dispatchEvent(new KeyboardEvent('keydown',"
                + "{key:'Escape',bubbles:true}));return 'esc';}"
                + "var s=window.Lift&&Lift.stats();"
                + "return !s?'none':s.dirty?'dirty':'open';})()",
                s -> {
                    // evaluateJavascript returns the result JSON-encoded, so quotes are stripped
                    // to get esc, open, dirty or none; a null result gives "null" and falls
                    // through to finish().
                    String r = s == null ? "" : s.replace("\"", "");
                    if ("esc".equals(r)) return;               // Escape closed a popup or panel
                    // A drawing with no unsaved changes is closed without asking.
                    if ("open".equals(r)) { close(); return; } // an open drawing → back to home
                    if ("dirty".equals(r)) {
                        // Save Project runs the page's project menu and leaves the drawing open;
                        // Cancel does nothing.
                        new android.app.AlertDialog.Builder(this)
                            .setTitle("Close this drawing?")
                            .setMessage("Your changes are not saved in a project. Save Project "
                                + "keeps them in a .lift3d file you can open later.")
                            .setPositiveButton("Save Project…",
                                (d, w) -> web.evaluateJavascript("Lift.menu('project')", null))
                            .setNegativeButton("Close", (d, w) -> close())
                            .setNeutralButton("Cancel", null).show();
                        return;
                    }
                    // Reached for "none" and for any result not matched above.
                    finish(); // nothing open — Back exits
                });
    }

    // "Close": throw away the open document by reloading the page.
    private void close() {
        // Cleared before reload, so files arriving during the reload queue until the new page
        // sends "ready" again.
        ready = false;
        web.reload();
    }

    @Override protected void onDestroy() {
        // Guarded because web is only set in onCreate.
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // The JS surface the page sees as window.LiftAndroid.
    final class Bridge {
        /**
         * JavascriptInterface calls arrive off the main thread, so the message is posted to ui. A
         * body such as {"id":7,"msg":{"action":"recent"}} is valid; malformed JSON or a missing id
         * or msg is logged and gets no reply.
         */
        @JavascriptInterface public void post(String json) {
            try {
                JSONObject env = new JSONObject(json);
                int id = env.getInt("id");
                JSONObject msg = env.getJSONObject("msg");
                ui.post(() -> handle(id, msg));
            } catch (Exception e) { Log.w(TAG, "bridge: " + e); }
        }
        // The app version as the page sees it.
        @JavascriptInterface public String version() {
            // Returns a fixed string directly to the page, with no reply round trip.
            return "1.4.10";
        }
    }
}
