/*
 * Drives MainActivity under Robolectric the way its users do: through launch and new intents, and
 * through the WebView bridge the page calls. start builds the activity and finds its WebView. post
 * wraps a message in an id envelope and calls the bridge. reply then polls the scripts that the
 * Recording shadow keeps for that id's window.__liftReply call. Files come from the shadow
 * ContentResolver, and picker and save results are fed back with receiveResult. The shadow looper
 * is idled after each step so that work posted to the main thread runs before the asserts.
 */
package com.ixrivio.lift3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

// Each job as its user starts it: the launcher or another app's intent, or the page's LiftAndroid.post.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Recording.class)
public class MainActivityTest {

    // Keeps every script MainActivity evaluates, not only the last.
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        final List<String> js = new ArrayList<>();
        /**
         * Calling super keeps ShadowWebView's record of the last script and callback, which back()
         * and the back test depend on.
         */
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            js.add(script);
            super.evaluateJavascript(script, cb);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * JUnit makes a new instance for each test, so ids start at 1 in every test, and each post
     * gets a fresh id.
     */
    private int nextId;

    private void start(Intent launch) {
        // setup() takes the activity through create, start and resume, so the page is already
        // loaded when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void start() {
        // A launcher intent carries no data, so no file is waiting for the page.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private List<String> js() { return ((Recording) Shadow.extract(web)).js; }

    /**
     * Idles the main looper and polls up to 500 times with 10 ms sleeps, about five seconds in
     * all, then fails. This suits answers that are not there after a single idle.
     */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private MainActivity.Bridge bridge() {
        // The object that MainActivity registered as the page's LiftAndroid interface.
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("LiftAndroid");
    }

    // Posts {id, msg} as the page does and gives the id.
    private int post(String msg) {
        int id = ++nextId;
        // For id 1 and {"action":"ready"} this sends {"id":1,"msg":{"action":"ready"}}.
        bridge().post("{\"id\":" + id + ",\"msg\":" + msg + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    // The JSON text that window.__liftReply(id, text) hands the page.
    private String reply(int id) throws Exception {
        // The trailing ", " keeps id 1 from matching a reply to id 10, whose script begins
        // "window.__liftReply(10, ".
        String head = "window.__liftReply(" + id + ", ";
        until(() -> js().stream().anyMatch(s -> s.startsWith(head)));
        String s = js().stream().filter(x -> x.startsWith(head)).findFirst().get();
        // Cutting the head and the closing ")" leaves a JSON string literal, which nextValue
        // decodes into the reply's text, for example "true" or {"snap":4}. The cast fails if the
        // reply is not sent as a string.
        return (String) new JSONTokener(s.substring(head.length(), s.length() - 1)).nextValue();
    }

    private String call(String msg) throws Exception { return reply(post(msg)); }

    /**
     * Builds the exact script by which a file reaches the page. NO_WRAP keeps the base64 on one
     * line, because the tests compare whole strings.
     */
    private static String openData(String name, byte[] bytes) {
        return "Lift.openData(" + JSONObject.quote(name) + ", "
            + JSONObject.quote(Base64.encodeToString(bytes, Base64.NO_WRAP)) + ")";
    }

    private Uri file(String uri, String text) {
        Uri u = Uri.parse(uri);
        // A supplier gives each open a fresh stream, so the same URI can be read more than once,
        // as when a recent file is reopened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(u,
            () -> new ByteArrayInputStream(text.getBytes()));
        return u;
    }

    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private WebResourceResponse request(String url) {
        Uri u = Uri.parse(url);
        // Calls the activity's WebViewClient directly with a minimal main-frame GET that has no
        // headers, to see what it would serve for the URL.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void startLoadsThePageAndServesOnlyBundledAssets() {
        start();
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(web).getLastLoadedUrl());
        String base = "https://appassets.androidplatform.net/assets/";
        assertEquals("*", request(base + "web/index.html").getResponseHeaders().get("Access-Control-Allow-Origin"));
        // Each is refused: another host, a path outside web/, a path that climbs out with "..",
        // and a file that does not exist.
        for (String url : new String[] {"https://example.com/assets/web/index.html", base + "index.html",
                base + "web/../web/index.html", base + "web/missing.js"})
            assertEquals(url, 404, request(url).getStatusCode());
    }

    @Test public void thePageIsServedAsHtml() throws Exception {
        start();
        WebResourceResponse r = request("https://appassets.androidplatform.net/assets/web/index.html");
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes()).contains("LiftAndroid.post"));
    }

    @Test public void filesSentToTheAppReachThePage() throws Exception {
        Uri viewed = Uri.parse("content://docs/1");
        RoboCursor c = new RoboCursor();
        c.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        // The cursor supplies the display name, so the page sees "Plan.pdf" and not the URI's last
        // segment, "1".
        c.setResults(new Object[][] {{"Plan.pdf"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(viewed, c);
        file(viewed.toString(), "%PDF");
        start(new Intent(Intent.ACTION_VIEW, viewed));
        // Before ready the file waits; ready hands it on, then answers.
        assertEquals("true", call("{\"action\":\"ready\"}"));
        assertTrue(js().contains(openData("Plan.pdf", "%PDF".getBytes())));

        Uri sent = file("content://docs/Sketch.svg", "<svg/>");
        // No cursor is registered for this URI, and the expected name is its last segment. Because
        // ready has already come, the file goes straight to the page, so the check polls for it.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/svg+xml").putExtra(Intent.EXTRA_STREAM, sent));
        String expected = openData("Sketch.svg", "<svg/>".getBytes());
        until(() -> js().contains(expected));
    }

    private String pick(Uri uri) throws Exception {
        int id = post("{\"action\":\"open\"}");
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        // Feeds the picker's result back as if the user had chosen uri.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return reply(id);
    }

    @Test public void thePickerAnswersTheFileAndNotesIt() throws Exception {
        start();
        Uri u = file("content://docs/a.png", "PNG");
        JSONObject got = new JSONObject(pick(u));
        assertEquals("a.png", got.getString("name"));
        assertEquals(Base64.encodeToString("PNG".getBytes(), Base64.NO_WRAP), got.getString("b64"));
        // Opening a picked file takes a persistable read permission, which lets recents reopen it
        // later.
        assertEquals(u, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // A recent entry's path is the URI string.
        assertEquals(u.toString(), new JSONArray(call("{\"action\":\"recent\"}")).getJSONObject(0).getString("path"));

        int id = post("{\"action\":\"open\"}");
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker replies with JSON null.
        assertEquals("null", reply(id));
    }

    @Test public void recentsKeepTenLiveEntriesNewestFirstAndReopen() throws Exception {
        start();
        // Eleven picks, 0 to 10, overflow the cap of ten, so 0 drops out.
        for (int i = 0; i < 11; i++) pick(file("content://docs/" + i + ".svg", "<svg id='" + i + "'/>"));
        // Picking 9 again moves it to the front instead of adding a duplicate.
        pick(Uri.parse("content://docs/9.svg"));
        // With its permission released, 8 is no longer live and is left out, which leaves nine
        // entries: 9, 10, then 7 down to 1.
        activity.getContentResolver().releasePersistableUriPermission(Uri.parse("content://docs/8.svg"),
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
        JSONArray recent = new JSONArray(call("{\"action\":\"recent\"}"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recent.length(); i++) names.add(recent.getJSONObject(i).getString("name"));
        assertEquals(Arrays.asList("9.svg", "10.svg", "7.svg", "6.svg", "5.svg", "4.svg", "3.svg", "2.svg", "1.svg"), names);

        assertEquals("true", call("{\"action\":\"openRecent\",\"path\":\"content://docs/2.svg\"}"));
        assertTrue(js().contains(openData("2.svg", "<svg id='2'/>".getBytes())));
        // A path that is not among the recents answers false.
        assertEquals("false", call("{\"action\":\"openRecent\",\"path\":\"content://gone/x.svg\"}"));
    }

    @Test public void saveWritesTheFileAndOpenFileShowsIt() throws Exception {
        start();
        // Flag 0 is Base64.DEFAULT, which ends with a line break, so trim strips it; "{}" encodes
        // as "e30=".
        int id = post("{\"action\":\"save\",\"name\":\"Plan.lift3d\",\"b64\":\"" + Base64.encodeToString("{}".getBytes(), 0).trim() + "\"}");
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
        assertEquals("application/octet-stream", r.intent.getType());
        assertEquals("Plan.lift3d", r.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri u = Uri.parse("content://docs/Plan.lift3d");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Whatever is written to u lands in out, so the saved bytes can be checked.
        shadowOf(activity.getContentResolver()).registerOutputStream(u, out);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        // A finished save replies with the saved name as a JSON string.
        assertEquals("\"Plan.lift3d\"", reply(id));
        assertEquals("{}", out.toString());

        // openFile looks a name up among saved files and starts an activity for the saved URI with
        // read permission granted; an unknown name answers false.
        assertEquals("true", call("{\"action\":\"openFile\",\"path\":\"Plan.lift3d\"}"));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(u, shown.getData());
        assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("false", call("{\"action\":\"openFile\",\"path\":\"Other.lift3d\"}"));

        id = post("{\"action\":\"save\",\"name\":\"a.png\",\"b64\":\"\"}");
        // A cancelled save replies with JSON null, like a cancelled picker.
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("null", reply(id));
    }

    @Test public void copyImageSharesThePngThroughTheProvider() throws Exception {
        start();
        // The bytes only have to start the way PNG data does; the test reads them back unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertEquals("true", call("{\"action\":\"copyImage\",\"b64\":\"" + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The provider serves the image as "Lift 3D.png", and its space appears as %20 in the URI.
        assertEquals("content://com.ixrivio.lift3d.files/share/Lift%203D.png", u.toString());
        // The URI is also the clip data, with read permission, so the receiving app can open it.
        assertEquals(u, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(u)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        try (Cursor c = activity.getContentResolver().query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lift 3D.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test public void prefsPersistAndNullRemovesAKey() throws Exception {
        start();
        call("{\"action\":\"prefs\",\"op\":\"set\",\"key\":\"grid\",\"value\":true}");
        // Each set replies with the whole stored object, here both keys.
        assertEquals("{\"grid\":true,\"snap\":4}", call("{\"action\":\"prefs\",\"op\":\"set\",\"key\":\"snap\",\"value\":4}"));
        // A null value removes the key instead of storing null.
        assertEquals("{\"snap\":4}", call("{\"action\":\"prefs\",\"op\":\"set\",\"key\":\"grid\",\"value\":null}"));
        // The whole object is kept as one string under "prefs" in the "lift3d" preferences.
        assertEquals("{\"snap\":4}", activity.getSharedPreferences("lift3d", 0).getString("prefs", null));
        assertEquals("{\"snap\":4}", call("{\"action\":\"prefs\",\"op\":\"get\"}"));
    }

    @Test public void thePagesImageInputGetsOneAnswerPerChooser() throws Exception {
        start();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        // Opening a second chooser while the first is pending answers the first with null at once,
        // so only one picker runs.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> first.add(v), null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> second.add(v), null);
        assertEquals(Arrays.asList((Object) null), first);
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        // The picker offers only these three image types.
        assertArrayEquals(new String[] {"image/png", "image/jpeg", "image/webp"},
            r.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri u = Uri.parse("content://docs/photo.jpg");
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        // The WebView callback gets an array holding the single chosen URI.
        assertArrayEquals(new Uri[] {u}, (Uri[]) second.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> first.add(v), null);
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker answers null once.
        assertEquals(Arrays.asList(null, null), first);

        // No app takes the picker: the chooser is answered once, and WebView is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // onShowFileChooser still returns true and answers null once instead of leaving the
        // chooser open.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> first.add(v), null));
        assertEquals(Arrays.asList(null, null, null), first);
    }

    // Back asks the page; the answer is what the page's script would return.
    private void back(String pageSays) {
        // Back asks the page through evaluateJavascript; the test plays the page's side by handing
        // its callback the value the page would return.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageSays);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void backClosesWhatIsOpenThenTheDrawingThenTheApp() throws Exception {
        start();
        // "esc" means the page handled back itself: nothing reloads.
        back("\"esc\"");
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // "open" makes the activity reload the page.
        back("\"open\"");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        back("\"dirty\"");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close this drawing?", shadowOf(d).getTitle().toString());
        // Confirming close leaves the page open and evaluates Lift.menu('project').
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lift.menu('project')", shadowOf(web).getLastEvaluatedJavascript());
        back("\"dirty\"");
        // The neutral button does nothing the test can see: no reload follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        back("\"dirty\"");
        // The negative button reloads the page, which brings the count to two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertFalse(activity.isFinishing());
        // With nothing open, back finishes the activity.
        back("\"none\"");
        assertTrue(activity.isFinishing());
    }

    @Test public void licenceAnswersFromTheStore() throws Exception {
        start();
        // Nothing is owned yet, so status answers false with no error.
        assertEquals("{\"licensed\":false}", call("{\"action\":\"licence\",\"op\":\"status\"}"));
        // The BillingClient shown here posts a USER_CANCELED result for every flow, so a buy
        // answers "cancelled".
        assertEquals("{\"licensed\":false,\"error\":\"cancelled\"}", call("{\"action\":\"licence\",\"op\":\"buy\"}"));
        try {
            // A pending purchase of the licence and a completed purchase of another product are
            // both still unlicensed.
            BillingClient.owned.add(new Purchase(Licence.PRODUCT, Purchase.PurchaseState.PENDING));
            BillingClient.owned.add(new Purchase("other", Purchase.PurchaseState.PURCHASED));
            assertEquals("{\"licensed\":false}", call("{\"action\":\"licence\",\"op\":\"status\"}"));
            BillingClient.owned.add(new Purchase(Licence.PRODUCT, Purchase.PurchaseState.PURCHASED));
            assertEquals("{\"licensed\":true}", call("{\"action\":\"licence\",\"op\":\"status\"}"));
        } finally {
            // owned is static and shared by every test in the run, so it is emptied even if an
            // assert fails.
            BillingClient.owned.clear();
        }
    }

    @Test public void bridgeBasics() throws Exception {
        start();
        // The first element of each pair is spliced into the message text, so
        // "title\",\"title\":\"a.png" yields {"action":"title","title":"a.png"}. An unknown action
        // answers null.
        for (String[] c : new String[][] {{"ready", "true"}, {"title\",\"title\":\"a.png", "true"},
                {"log\",\"text\":\"hi", "true"}, {"reveal", "false"}, {"shape", "[]"}, {"nope", "null"},
                {"kbtup", "{\"ok\":false,\"error\":\"KBTUP is a Mac app\"}"}})
            assertEquals(c[0], c[1], call("{\"action\":\"" + c[0] + "\"}"));
        // A message with no action also answers null.
        assertEquals("null", call("{}"));
        int before = js().size();
        // Without an id no reply script runs, so the number of scripts does not change.
        bridge().post("{\"msg\":{\"action\":\"ready\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, js().size());
        assertEquals("1.4.10", bridge().version());
    }
}
