/*
 * Launches the device camera app to photograph a document into a fixed file in the cache
 * directory, then returns the photo to the web layer as a base64 JPEG data URL. scanDocument
 * builds a FileProvider URI for that file and checks that some activity handles the capture
 * intent. It then hands the call to Capacitor's activity-result mechanism, naming scanResult as
 * the callback. scanResult reads the file, resolves with a one-element pages array and deletes the
 * file on every path. The two methods share nothing but the path from scanFile().
 */
package com.jaldalix.central.myexpense;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;

@CapacitorPlugin(name = "DocumentScanner")
public class DocumentScannerPlugin extends Plugin {
    /**
     * One fixed name, so every scan reuses the same cache file, and scanResult removes it when the
     * result arrives.
     */
    private static final String SCAN_FILE_NAME = "document-scan.jpg";

    @PluginMethod
    public void scanDocument(PluginCall call) {
        try {
            // The camera app writes the photo through this URI, so the app needs no CAMERA permission.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    scanFile()
            );

            // EXTRA_OUTPUT asks the camera app to write the full image to the URI. The write grant
            // lets that app open the content URI.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Rejects before launching, as openPdf does.
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("No camera app is installed on this device.");
                return;
            }

            // The string must match the @ActivityCallback method's name. Capacitor keeps the call
            // and passes it back there when the camera activity returns.
            startActivityForResult(call, intent, "scanResult");
        } catch (Exception error) {
            // This also covers getUriForFile, which throws if the cache file lies outside the
            // provider's configured paths.
            call.reject("Could not start the document scan.", error);
        }
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        File scanFile = scanFile();
        try {
            // A cancelled capture leaves the file missing or empty.
            if (result.getResultCode() != Activity.RESULT_OK || scanFile.length() == 0) {
                call.reject("Document scan was cancelled.");
                return;
            }

            // The whole photo is held in memory. readFully either fills the array or throws
            // EOFException, an IOException, which ends in the reject below.
            byte[] bytes = new byte[(int) scanFile.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(scanFile))) {
                input.readFully(bytes);
            }

            // The shape of renderPdf's pages, so the web layer shows a scan as a PDF page.
            JSONArray pages = new JSONArray();
            // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks.
            pages.put("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
            JSObject response = new JSObject();
            response.put("pages", pages);
            call.resolve(response);
        } catch (IOException error) {
            // finally also runs after the cancel branch's return, so the file is deleted on
            // success, on cancel and on a failed read. The delete result is ignored because the
            // file may never have been written.
            call.reject("Could not read the scanned document.", error);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            scanFile.delete();
        }
    }

    /**
     * The path is rebuilt on each call from the context's cache directory. scanDocument and
     * scanResult depend on it resolving to the same file.
     */
    private File scanFile() {
        return new File(getContext().getCacheDir(), SCAN_FILE_NAME);
    }
}
