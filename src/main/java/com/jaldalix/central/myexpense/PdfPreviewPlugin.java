/*
 * Gives the web layer two calls. renderPdf turns base64 PDF data into JPEG data URLs for a capped
 * number of pages, and openPdf hands the PDF to an external viewer app. Both validate input
 * through decodePdf, then write it with a random suffix under the cache's pdf-previews folder via
 * writePdfToCache, which first deletes files older than an hour. renderPdf deletes its copy when
 * done, while openPdf leaves its copy for the viewer until a later sweep. Validation failures
 * reject with their own message, and other failures reject with a generic one.
 */
package com.jaldalix.central.myexpense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(name = "PdfPreview")
public class PdfPreviewPlugin extends Plugin {
    /**
     * Limits the decoded byte count, not the base64 text length.
     */
    private static final int MAX_PDF_BYTES = 20_000_000;
    private static final int DEFAULT_MAX_PAGES = 10;
    private static final int HARD_MAX_PAGES = 20;
    private static final int DEFAULT_MAX_WIDTH = 1200;
    private static final int DEFAULT_MAX_HEIGHT = 1800;
    /**
     * One hour: 3,600,000 ms.
     */
    private static final long CACHE_MAX_AGE_MS = 60 * 60 * 1000;

    @PluginMethod
    public void renderPdf(PluginCall call) {
        File pdfFile = null;
        try {
            byte[] pdfBytes = decodePdf(call.getString("base64"));
            pdfFile = writePdfToCache(pdfBytes, "preview");

            int maxPages = integerOption(call, "maxPages", DEFAULT_MAX_PAGES);
            int maxWidth = integerOption(call, "maxWidth", DEFAULT_MAX_WIDTH);
            // Clamps pages to 1..20 and width to 480..1600, so maxPages 0 becomes 1 and maxWidth
            // 3000 becomes 1600.
            int safeMaxPages = Math.max(1, Math.min(maxPages, HARD_MAX_PAGES));
            int safeMaxWidth = Math.max(480, Math.min(maxWidth, 1600));

            call.resolve(renderPages(pdfFile, safeMaxPages, safeMaxWidth));
        } catch (IllegalArgumentException error) {
            // decodePdf's validation errors carry user-facing text, so the message is passed
            // through unchanged.
            call.reject(error.getMessage());
        } catch (Exception error) {
            call.reject("Could not render this PDF.", error);
        } finally {
            // Runs after success or failure, so the temporary copy is removed either way.
            if (pdfFile != null && pdfFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pdfFile.delete();
            }
        }
    }

    @PluginMethod
    public void openPdf(PluginCall call) {
        try {
            byte[] pdfBytes = decodePdf(call.getString("base64"));
            String requestedName = safePdfName(call.getString("name"));
            File pdfFile = writePdfToCache(pdfBytes, requestedName);
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    pdfFile
            );

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Rejects up front when no installed app handles a PDF view intent.
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("No PDF viewer is installed on this device.");
                return;
            }

            // The chooser starts on the UI thread, and the call resolves once it is launched, not
            // when the user picks a viewer.
            getActivity().runOnUiThread(() -> {
                getActivity().startActivity(Intent.createChooser(intent, "Open PDF"));
                call.resolve();
            });
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage());
        } catch (Exception error) {
            call.reject("Could not open this PDF.", error);
        }
    }

    private JSObject renderPages(File pdfFile, int maxPages, int maxWidth) throws IOException {
        JSONArray pages = new JSONArray();
        // The descriptor is closed in the outer finally, and try-with-resources closes the
        // renderer.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int totalPages = renderer.getPageCount();
            // Only the first maxPages pages are rendered, but totalPages is still reported.
            int renderCount = Math.min(totalPages, maxPages);

            for (int index = 0; index < renderCount; index += 1) {
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    int sourceWidth = Math.max(1, page.getWidth());
                    int sourceHeight = Math.max(1, page.getHeight());
                    // Fits the page within maxWidth by 1800 while keeping its aspect ratio, and
                    // can enlarge small pages: a 612x792 page with maxWidth 1200 gives min(1.96,
                    // 2.27) = 1.96, so the output is 1200x1553.
                    float scale = Math.min((float) maxWidth / sourceWidth, (float) DEFAULT_MAX_HEIGHT / sourceHeight);
                    int width = Math.max(1, Math.round(sourceWidth * scale));
                    int height = Math.max(1, Math.round(sourceHeight * scale));

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Paints a white background so areas the page leaves transparent don't come
                    // out dark in the JPEG, which has no alpha.
                    new Canvas(bitmap).drawColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    try {
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output);
                            pages.put("data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                        }
                    } finally {
                        // Frees pixel memory before the next page's bitmap is created.
                        bitmap.recycle();
                    }
                }
            }

            JSObject result = new JSObject();
            result.put("pages", pages);
            result.put("pageCount", totalPages);
            result.put("renderedPageCount", pages.length());
            // With 25 pages and maxPages 20, renderedPageCount is 20 and truncated is true.
            result.put("truncated", totalPages > pages.length());
            return result;
        } finally {
            if (descriptor != null) {
                descriptor.close();
            }
        }
    }

    private byte[] decodePdf(String base64Data) {
        // Null becomes empty, so it reaches the missing-data error.
        String value = base64Data == null ? "" : base64Data.trim();
        int separator = value.indexOf(',');
        // Strips a data URL prefix, such as data:application/pdf;base64, up to the first comma.
        if (value.startsWith("data:") && separator >= 0) {
            value = value.substring(separator + 1);
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException("PDF data is missing.");
        }

        final byte[] bytes;
        try {
            bytes = Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            // Bad base64 is reported with a readable message instead of the decoder's.
            throw new IllegalArgumentException("PDF data is invalid.");
        }

        if (bytes.length == 0) {
            throw new IllegalArgumentException("PDF file is empty.");
        }
        if (bytes.length > MAX_PDF_BYTES) {
            throw new IllegalArgumentException("PDF is too large. Maximum size is 20 MB.");
        }
        return bytes;
    }

    private File writePdfToCache(byte[] bytes, String preferredName) throws IOException {
        File directory = new File(getContext().getCacheDir(), "pdf-previews");
        // Fails only when the folder is absent and cannot be created.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create the PDF preview cache.");
        }

        // Every write sweeps stale files first, which is how copies left behind by openPdf get
        // removed.
        removeExpiredFiles(directory);
        // Drops the .pdf ending case-insensitively so the suffix sits before it, so Receipt.PDF
        // becomes Receipt-<uuid>.pdf.
        String safeName = safePdfName(preferredName).replaceFirst("(?i)\\.pdf$", "");
        // The random UUID keeps repeated writes with the same name from overwriting each other.
        File pdfFile = new File(directory, safeName + "-" + UUID.randomUUID() + ".pdf");

        try (FileOutputStream output = new FileOutputStream(pdfFile)) {
            output.write(bytes);
        }
        return pdfFile;
    }

    private void removeExpiredFiles(File directory) {
        File[] files = directory.listFiles();
        // listFiles gives null if the folder cannot be listed, and then nothing is removed.
        if (files == null) {
            return;
        }

        long cutoff = System.currentTimeMillis() - CACHE_MAX_AGE_MS;
        for (File file : files) {
            // Deletes only plain files last modified over an hour ago and leaves subfolders alone.
            if (file.isFile() && file.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private String safePdfName(String value) {
        String fallback = "document.pdf";
        String safeName = value == null ? fallback : value.trim();
        // Each run of disallowed characters becomes one hyphen, then edge hyphens are dropped, so
        // "my bill (1).pdf" becomes "my-bill-1-.pdf".
        safeName = safeName.replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^-+|-+$", "");
        // Names made only of disallowed characters fall back to document.pdf.
        if (safeName.isEmpty()) {
            safeName = fallback;
        }
        if (!safeName.toLowerCase().endsWith(".pdf")) {
            safeName += ".pdf";
        }
        // Keeps the last 80 characters so the .pdf ending survives truncation.
        return safeName.length() > 80 ? safeName.substring(safeName.length() - 80) : safeName;
    }

    private int integerOption(PluginCall call, String key, int fallback) {
        Integer value = call.getInt(key);
        // An absent option (null) uses the fallback.
        return value == null ? fallback : value;
    }
}
