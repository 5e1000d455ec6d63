/*
 * Runs MainActivity under Robolectric and drives its two Capacitor plugins the way the web layer
 * does. call() posts a JSON message to the bridge's androidBridge JavaScript interface. reply()
 * then drains the loopers and parses the argument of the last script the bridge evaluated in the
 * WebView. pdf() builds test PDFs in memory with PDFBox, install() fakes installed viewer and
 * camera apps, and page() decodes rendered page images. startApp runs before each test, resetting
 * FileProvider's static cache and setting a WebView package before the activity is built.
 */
package com.jaldalix.central.myexpense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        // FileProvider caches its paths statically, but each test has a new cache directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Set before buildActivity, because the activity's setup creates the bridge and its
        // WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist when each test starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsBridgeWithBothPluginsAndNoCache() {
        // Plugins are looked up by the name given in @CapacitorPlugin, for example
        // "DocumentScanner".
        assertTrue(activity.getBridge().getPlugin("DocumentScanner") != null);
        assertTrue(activity.getBridge().getPlugin("PdfPreview") != null);
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.getBridge().getWebView().getSettings().getCacheMode());
    }

    @Test
    public void renderPdfDrawsClampedPagesAndRejectsBadData() throws Exception {
        // pdf() holds a Letter page and then an A5 page, so both counts are 2 and truncated is
        // false.
        JSONObject data = call("PdfPreview", "renderPdf", "{base64:'" + pdf() + "'}").getJSONObject("data");
        Bitmap page = page(data);
        // 1553 is the Letter page's 612x792 point ratio at 1200 wide: 1200 × 792 / 612 ≈ 1552.9.
        assertEquals("2 2 false 1200x1553", data.get("pageCount") + " " + data.get("renderedPageCount") + " "
                + data.get("truncated") + " " + page.getWidth() + "x" + page.getHeight());
        // The low byte of an ARGB pixel is blue. A value above 240 on this blank page means it was
        // drawn over a near-white background, not left transparent or black.
        assertTrue((page.getPixel(600, 100) & 0xFF) > 240);

        // A data-URL prefix is accepted. maxPages 0 still renders one page, and maxWidth 100 still
        // gives 480 wide, with 480 × 792 / 612 ≈ 621.2 giving the 621 height.
        data = call("PdfPreview", "renderPdf", "{base64:'data:application/pdf;base64," + pdf()
                + "',maxPages:0,maxWidth:100}").getJSONObject("data");
        page = page(data);
        assertEquals("1 true 480x621", data.get("renderedPageCount") + " " + data.get("truncated") + " "
                + page.getWidth() + "x" + page.getHeight());
        // renderPdf must leave no temporary files in its pdf-previews cache folder.
        assertEquals(0, new File(activity.getCacheDir(), "pdf-previews").list().length);

        assertEquals("PDF data is missing.", error(call("PdfPreview", "renderPdf", "{}")));
        // The first call has no base64 key at all. The second has one that cannot be rendered,
        // which gets the generic error.
        assertEquals("Could not render this PDF.", error(call("PdfPreview", "renderPdf", "{base64:'bm90IGEgcGRm'}")));
    }

    @Test
    public void openPdfSharesTheFileWithAPdfViewer() throws Exception {
        String pdf = pdf();
        String options = "{base64:'" + pdf + "',name:'my receipt (1).pdf'}";
        // Before install() no activity handles ACTION_VIEW for application/pdf, so openPdf
        // rejects.
        assertEquals("No PDF viewer is installed on this device.", error(call("PdfPreview", "openPdf", options)));

        install(new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        assertTrue(call("PdfPreview", "openPdf", options).getBoolean("success"));
        // openPdf starts a chooser whose EXTRA_INTENT is the actual viewer intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        // The flag part reads 1 because FLAG_GRANT_READ_URI_PERMISSION has the value 1.
        assertEquals("Open PDF application/pdf 1 " + activity.getPackageName() + ".fileprovider",
                chooser.getStringExtra(Intent.EXTRA_TITLE) + " " + view.getType() + " "
                        + (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) + " " + uri.getAuthority());
        // Spaces and brackets in the given name become hyphens, followed by a unique part and the
        // .pdf extension.
        assertTrue(uri.getLastPathSegment().matches("my-receipt-1-.+\\.pdf"));
        // Reading through the shared URI must give back exactly the decoded input bytes.
        assertArrayEquals(Base64.decode(pdf, 0), activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void scanDocumentReturnsTheCameraPhoto() throws Exception {
        assertEquals("No camera app is installed on this device.", error(call("DocumentScanner", "scanDocument", "{}")));

        install(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // The bytes need not form a real image, because scanResult only base64-encodes whatever
        // the file holds.
        byte[] photo = {-1, -40, -1, -39};
        call("DocumentScanner", "scanDocument", "{}");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This plays the camera app's part by writing the photo to the URI the plugin passed in
        // EXTRA_OUTPUT.
        activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).write(photo);
        // RESULT_OK reaches scanResult through Capacitor's activity-result callback.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP),
                reply().getJSONObject("data").getJSONArray("pages").get(0));

        // Nothing is written this time, and RESULT_CANCELED alone is enough for the cancel
        // rejection.
        call("DocumentScanner", "scanDocument", "{}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Document scan was cancelled.", error(reply()));
    }

    /**
     * A 612x792 point Letter page followed by an A5 page, saved and base64-encoded on one line
     * without a data-URL prefix.
     */
    private static String pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.LETTER));
            document.addPage(new PDPage(PDRectangle.A5));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }
    }

    private static Bitmap page(JSONObject data) throws Exception {
        // The data-URL prefix is stripped, since Base64.decode needs the bare payload.
        byte[] bytes = Base64.decode(data.getJSONArray("pages").getString(0).replace("data:image/jpeg;base64,", ""), 0);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void install(IntentFilter filter) throws Exception {
        ComponentName app = new ComponentName("other.app", "other.app.Main");
        // Intents resolved for startActivity only match filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    // The web layer's call, as androidBridge.postMessage receives it.
    private JSONObject call(String pluginId, String methodName, String options) throws Exception {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", pluginId)
                        .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        // The callbackId is always "1", and only the last evaluated script is read, so calls must
        // be made and answered one at a time.
        return reply();
    }

    // The call runs on the bridge's own thread, which posts the reply script to the main looper.
    private JSONObject reply() throws Exception {
        // Idling every looper lets the bridge thread run the plugin method before the main looper
        // runs the reply script.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The reply script wraps the JSON in a function call, so the text between the first '('
        // and the last ')' is the JSON object.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private static String error(JSONObject reply) throws Exception {
        // A rejection puts its message under error.message in the reply.
        return reply.getJSONObject("error").getString("message");
    }
}
