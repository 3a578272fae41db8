/*
 * Capacitor plugin that lets the web layer download images, share text and images, cache images as
 * temporary files, save them to the gallery and open saved items. Each plugin method reads its
 * arguments, checks cheap preconditions on the calling thread, and hands the blocking work to one
 * single-thread executor, so tasks run one at a time in submission order. Images arrive as base64
 * data URLs, which detectMimeType, sanitizeFileName and decodeBase64DataUrl turn into a type, a
 * file name and bytes, written either to the cache folder share-cards or to MediaStore. UI steps
 * run on the activity's UI thread while the worker waits on a latch.
 */
package com.elrator.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registered under the name ShareMedia, which is the name the web layer uses to reach the methods
 * below.
 */
@CapacitorPlugin(name = "ShareMedia")
public class ShareMediaPlugin extends Plugin {

        private static final String TAG = "ShareMediaPlugin";
        /**
         * Download size cap: 8 * 1024 * 1024 = 8,388,608 bytes, enforced while reading in
         * fetchRemoteImageAsDataUrl.
         */
        private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

        /**
         * One worker thread shared by all plugin methods, so downloads, file writes and MediaStore
         * inserts never overlap and run in the order they were requested.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        protected void handleOnDestroy() {
                        // shutdownNow interrupts the running task, and queued tasks that have not
                        // started do not run.
                        executor.shutdownNow();
                        super.handleOnDestroy();
        }

        /**
         * Resolves with { dataUrl } for an http or https image URL. The scheme is checked here, so
         * a bad URL is rejected without queuing work.
         */
        @PluginMethod
        public void fetchImageAsDataUrl(final PluginCall call) {
                        final String url = call.getString("url");

                        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                                        call.reject("URL invalida para imagen");
                                        return;
                        }

                        // The network read blocks, so it runs on the worker; the result or error
                        // goes back through the same call.
                        executor.execute(() -> {
                                        try {
                                                        String dataUrl = fetchRemoteImageAsDataUrl(url);
                                                        JSObject result = new JSObject();
                                                        result.put("dataUrl", dataUrl);
                                                        call.resolve(result);
                                        } catch (Exception error) {
                                                        Log.e(TAG, "fetchImageAsDataUrl error", error);
                                                        call.reject("No se pudo obtener la imagen: " + error.getMessage(), error);
                                        }
                        });
        }

        /**
         * Downloads an image and returns it as data:<type>;base64,<payload>. The scheme check is
         * repeated because this static helper can be called without going through the plugin
         * method.
         */
        static String fetchRemoteImageAsDataUrl(String url) throws Exception {
                        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                                        throw new IllegalArgumentException("URL invalida para imagen");
                        }

                        HttpURLConnection connection = null;
                        try {
                                        connection = (HttpURLConnection) new URL(url).openConnection();
                                        connection.setRequestMethod("GET");
                                        // Connecting may take at most 5 s and each read at most 8
                                        // s; a timeout surfaces as an exception that the caller
                                        // turns into a rejection.
                                        connection.setConnectTimeout(5000);
                                        connection.setReadTimeout(8000);
                                        // Redirects are followed, but HttpURLConnection does not
                                        // follow one that switches between http and https, so such
                                        // a response arrives as a 3xx status and fails the check
                                        // below.
                                        connection.setInstanceFollowRedirects(true);
                                        connection.setRequestProperty("User-Agent", "LaPipolUCE-Android");

                                        int status = connection.getResponseCode();
                                        // Any status outside 200 to 299 is treated as an error.
                                        if (status < 200 || status >= 300) {
                                                        throw new IllegalStateException("HTTP " + status + " al descargar imagen");
                                        }

                                        String mimeType = connection.getContentType();
                                        if (mimeType != null) {
                                                        // Strips parameters from the Content-Type, e.g.
                                                        // "image/png; charset=binary" becomes "image/png".
                                                        // The test is > 0, so a value starting with ';' is
                                                        // left unchanged.
                                                        int semicolon = mimeType.indexOf(';');
                                                        if (semicolon > 0) {
                                                                        mimeType = mimeType.substring(0, semicolon).trim();
                                                        }
                                        }

                                        if (mimeType == null || !mimeType.toLowerCase(Locale.US).startsWith("image/")) {
                                                        String lower = url.toLowerCase(Locale.US);
                                                        if (lower.contains(".png")) {
                                                                        mimeType = "image/png";
                                                        } else if (lower.contains(".webp")) {
                                                                        mimeType = "image/webp";
                                                        } else {
                                                                        mimeType = "image/jpeg";
                                                        }
                                        }

                                        // The whole body is held in memory before encoding, which
                                        // is why the size cap matters.
                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        try (InputStream input = connection.getInputStream()) {
                                                        byte[] buffer = new byte[16 * 1024];
                                                        int read;
                                                        int total = 0;
                                                        // The running total is checked before each chunk is
                                                        // kept, so at most MAX_IMAGE_BYTES are buffered. A
                                                        // body of exactly 8,388,608 bytes passes, and one
                                                        // more byte fails.
                                                        while ((read = input.read(buffer)) != -1) {
                                                                        total += read;
                                                                        if (total > MAX_IMAGE_BYTES) {
                                                                                        throw new IllegalStateException("La imagen excede el limite permitido");
                                                                        }
                                                                        output.write(buffer, 0, read);
                                                        }
                                        }

                                        // NO_WRAP keeps the base64 on one line, as a data URL
                                        // needs.
                                        String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                                        return "data:" + mimeType + ";base64," + encoded;
                        } finally {
                                        // Runs on success and on failure, releasing the connection
                                        // either way.
                                        if (connection != null) {
                                                        connection.disconnect();
                                        }
                        }
        }

        /**
         * Opens the system share sheet with text, an image or both. Defaults are applied here for
         * the title, the file name (.png) and the chooser title.
         */
        @PluginMethod
        public void shareContent(final PluginCall call) {
                final String title = call.getString("title", "");
                final String text = call.getString("text");
                final String dataUrl = call.getString("dataUrl");
                final String fileName = call.getString("fileName", "la-pipol-uce.png");
                final String dialogTitle = call.getString("dialogTitle", "Compartir con La Pipol UCE");

                // The image is decoded and written to disk, so the work runs on the worker;
                // shareMediaContent moves to the UI thread for the chooser. The call resolves
                // after that helper returns, not after the user picks a target.
                executor.execute(() -> {
                        try {
                                shareMediaContent(getContext(), getActivity(), title, text, dataUrl, fileName, dialogTitle);
                                call.resolve();
                        } catch (Exception error) {
                                Log.e(TAG, "shareContent error", error);
                                // Uses a generic message when the exception carries none.
                                call.reject(error.getMessage() != null ? error.getMessage() : "Error preparando contenido", error);
                        }
                });
        }

        @PluginMethod
        public void prepareTempImage(final PluginCall call) {
                final String dataUrl = call.getString("dataUrl");
                // Both helpers accept a null data URL, so deriving the type and name before the
                // emptiness check below does not throw.
                final String mimeType = detectMimeType(dataUrl);
                final String safeName = sanitizeFileName(call.getString("fileName", "la-pipol-uce.png"), mimeType);

                if (dataUrl == null || dataUrl.isEmpty()) {
                        call.reject("Falta la imagen para compartir");
                        return;
                }

                executor.execute(() -> {
                        try {
                                byte[] bytes = decodeBase64DataUrl(dataUrl);
                                File dir = new File(getContext().getCacheDir(), "share-cards");
                                // mkdirs runs only when the folder is missing, and its failure
                                // rejects the call.
                                if (!dir.exists() && !dir.mkdirs()) {
                                        call.reject("No se pudo preparar directorio temporal");
                                        return;
                                }

                                // Old cards are pruned before this one is written, so the new file
                                // is never a candidate for deletion.
                                cleanupOldFiles(dir);
                                // The sanitized name keeps the file inside dir. A file with the
                                // same name from an earlier call is overwritten.
                                File outputFile = new File(dir, safeName);
                                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                                        fos.write(bytes);
                                        fos.flush();
                                }

                                JSObject response = new JSObject();
                                response.put("fileUri", Uri.fromFile(outputFile).toString());
                                call.resolve(response);
                        } catch (Exception error) {
                                Log.e(TAG, "prepareTempImage error", error);
                                call.reject("No se pudo preparar la imagen temporal: " + error.getMessage(), error);
                        }
                });
        }

        /**
         * Resolves with saved and savedInDownloads, plus uri and reason when present. On Android
         * below 10 it resolves with saved=false and a reason instead of rejecting.
         */
        @PluginMethod
        public void saveImageToGallery(final PluginCall call) {
                final String dataUrl = call.getString("dataUrl");
                final String fileName = call.getString("fileName");

                if (dataUrl == null || dataUrl.isEmpty()) {
                        call.reject("Falta la imagen para guardar");
                        return;
                }

                executor.execute(() -> {
                        try {
                                SaveGalleryOutcome outcome = saveImageDataUrlToGallery(getContext(), dataUrl, fileName);
                                JSObject response = new JSObject();
                                response.put("saved", outcome.saved);
                                // uri and reason are added only when set, so the JS side sees them
                                // as missing rather than null.
                                if (outcome.uri != null) {
                                        response.put("uri", outcome.uri);
                                }
                                response.put("savedInDownloads", outcome.savedInDownloads);
                                if (outcome.reason != null) {
                                        response.put("reason", outcome.reason);
                                }
                                call.resolve(response);
                        } catch (Exception error) {
                                Log.e(TAG, "saveImageToGallery error", error);
                                call.reject("No se pudo guardar en galeria: " + error.getMessage(), error);
                        }
                });
        }

        /**
         * Unlike the other methods this does not use the worker; it blocks the thread that invoked
         * it for up to five seconds while the UI thread starts the viewer.
         */
        @PluginMethod
        public void openSavedImage(final PluginCall call) {
                final String uriString = call.getString("uri");
                try {
                                openSavedContentUri(getActivity(), uriString);
                                call.resolve();
                } catch (Exception error) {
                                Log.e(TAG, "openSavedImage error", error);
                                call.reject(error.getMessage() != null ? error.getMessage() : "No se pudo abrir la imagen", error);
                }
        }

        /** Compartir con selector nativo; llámalo en background y abre el chooser en el hilo de UI. */
        static void shareMediaContent(
                Context context,
                Activity activity,
                String title,
                String text,
                String dataUrl,
                String fileName,
                String dialogTitle
        ) throws Exception {
                // The chooser needs a live activity, so a finishing or destroyed one is refused
                // before any file is written.
                if (context == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        throw new IllegalStateException("Actividad no disponible para compartir");
                }

                // Text or image data made only of whitespace counts as absent.
                boolean hasText = text != null && !text.trim().isEmpty();
                boolean hasImage = dataUrl != null && !dataUrl.trim().isEmpty();
                if (!hasText && !hasImage) {
                        throw new IllegalArgumentException("Falta contenido para compartir");
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                // El asunto se omite cuando solo se comparte una imagen sin texto.
                if (!hasImage || hasText) {
                        if (title != null && !title.trim().isEmpty()) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                }

                if (hasText) {
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                }

                if (hasImage) {
                        // The image goes into the same cache folder as prepareTempImage and is
                        // exposed through FileProvider with the authority <package>.fileprovider.
                        // getUriForFile throws IllegalArgumentException if that folder is not
                        // among the provider's configured paths.
                        String mimeType = detectMimeType(dataUrl);
                        String safeName = sanitizeFileName(fileName, mimeType);
                        byte[] bytes = decodeBase64DataUrl(dataUrl);
                        File dir = new File(context.getCacheDir(), "share-cards");
                        if (!dir.exists() && !dir.mkdirs()) {
                                throw new IllegalStateException("No se pudo preparar directorio temporal");
                        }

                        cleanupOldFiles(dir);
                        File outputFile = new File(dir, safeName);
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                                fos.write(bytes);
                                fos.flush();
                        }

                        Uri shareUri = FileProvider.getUriForFile(
                                context,
                                context.getPackageName() + ".fileprovider",
                                outputFile
                        );
                        // When an image is present the intent type is the image type, even if text
                        // is attached too.
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        // The URI is also set as ClipData so the read-grant flag covers it; that
                        // flag applies to the intent's data and clip URIs, not to EXTRA_STREAM
                        // alone.
                        intent.setClipData(ClipData.newRawUri("", shareUri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                        intent.setType("text/plain");
                }

                // Blank or null dialog titles fall back to the default chooser title.
                String chooserTitle = dialogTitle == null || dialogTitle.trim().isEmpty()
                        ? "Compartir con La Pipol UCE"
                        : dialogTitle;

                // The UI lambda cannot throw to this worker thread, so an exception is handed back
                // through uiError and the latch marks the end of the UI task.
                AtomicReference<Exception> uiError = new AtomicReference<>();
                CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(() -> {
                        try {
                                Intent chooser = Intent.createChooser(intent, chooserTitle);
                                if (hasImage) {
                                        // The chooser gets the grant too, so the permission
                                        // reaches whichever app the user picks.
                                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                activity.startActivity(chooser);
                        } catch (Exception e) {
                                uiError.set(e);
                        } finally {
                                latch.countDown();
                        }
                });
                // Waits at most five seconds; only an error captured by the UI task by then is
                // rethrown here.
                latch.await(5, TimeUnit.SECONDS);
                if (uiError.get() != null) {
                        throw new IllegalStateException(
                                "No se pudo abrir el selector de apps: " + uiError.get().getMessage(),
                                uiError.get()
                        );
                }
        }

        /**
         * Saves the image to Pictures through MediaStore, then tries a second copy in Downloads.
         * Android below 10 lacks RELATIVE_PATH and IS_PENDING, so those devices get an outcome
         * rather than an exception.
         */
        static SaveGalleryOutcome saveImageDataUrlToGallery(
                Context context,
                String dataUrl,
                String requestedFileName
        ) throws Exception {
                if (context == null) {
                        throw new IllegalStateException("Contexto no disponible para guardar imagen");
                }

                boolean savedInDownloads;
                // Before API 29 nothing is written, and the reason tells the caller to share the
                // image instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return new SaveGalleryOutcome(false, null, false, "legacy_android_use_share");
                }

                String mimeType = detectMimeType(dataUrl);
                // A timestamp-based fallback, so repeated unnamed saves get distinct names;
                // sanitizeFileName adds the extension.
                String fallbackName = "la-pipol-uce-" + System.currentTimeMillis();
                String safeName = sanitizeFileName(
                        requestedFileName == null || requestedFileName.isEmpty() ? fallbackName : requestedFileName,
                        mimeType
                );
                byte[] bytes = decodeBase64DataUrl(dataUrl);
                ContentResolver resolver = context.getContentResolver();
                // DATE_TAKEN is in milliseconds while DATE_ADDED and DATE_MODIFIED are in seconds,
                // hence both values; e.g. 1,234,567 ms gives 1,234 s.
                long now = System.currentTimeMillis();
                long nowSeconds = now / 1000L;
                Uri galleryUri = insertGalleryImageWithFallbacks(resolver, safeName, mimeType, now, nowSeconds, bytes);

                // Null means every insert returned no URI without throwing; if any attempt threw,
                // the helper rethrows that error instead.
                if (galleryUri == null) {
                        throw new IllegalStateException("El sistema rechazo guardar la imagen en la galeria");
                }

                scanSavedUri(context, resolver, galleryUri, mimeType);

                // The Downloads copy is optional: any failure only sets savedInDownloads to false,
                // and the gallery save still counts as success.
                try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                        values.put(MediaStore.Downloads.DATE_ADDED, nowSeconds);
                        values.put(MediaStore.Downloads.DATE_MODIFIED, nowSeconds);
                        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        values.put(MediaStore.Downloads.IS_PENDING, 1);
                        // Uses the same insert, write and publish sequence as the gallery copy,
                        // clearing IS_PENDING once the bytes are written.
                        Uri downloadedUri = writePendingMedia(
                                resolver,
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                values,
                                bytes,
                                true
                        );
                        savedInDownloads = downloadedUri != null;
                        if (downloadedUri != null) {
                                scanSavedUri(context, resolver, downloadedUri, mimeType);
                        }
                } catch (Exception downloadError) {
                        savedInDownloads = false;
                }
                return new SaveGalleryOutcome(true, galleryUri.toString(), savedInDownloads, null);
        }

        static void openSavedContentUri(Activity activity, String uriString) throws Exception {
                if (uriString == null || !uriString.startsWith("content://")) {
                        throw new IllegalArgumentException("Ubicacion de imagen no valida");
                }
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        throw new IllegalStateException("Actividad no disponible");
                }

                AtomicReference<Exception> uiError = new AtomicReference<>();
                CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(() -> {
                        try {
                                Uri uri = Uri.parse(uriString);
                                String mimeType = activity.getContentResolver().getType(uri);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, mimeType == null ? "image/*" : mimeType);
                                // Without the read grant the chosen viewer could not read a URI
                                // owned by another provider.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(Intent.createChooser(intent, "Abrir imagen con"));
                        } catch (Exception e) {
                                uiError.set(e);
                        } finally {
                                latch.countDown();
                        }
                });
                // Same bounded wait as in shareMediaContent: only an error captured within five
                // seconds is rethrown.
                latch.await(5, TimeUnit.SECONDS);
                if (uiError.get() != null) {
                        throw new IllegalStateException("No se pudo abrir la imagen: " + uiError.get().getMessage(), uiError.get());
                }
        }

        /**
         * Tries the app's own subfolder of Pictures, then Pictures itself, each with full date
         * columns and the pending flag, then a last insert with only name, type and path. Returns
         * the first URI that works. An attempt that returns null moves on without error; if all
         * fail, the last exception is thrown, or null is returned if none threw.
         */
        private static Uri insertGalleryImageWithFallbacks(
                ContentResolver resolver,
                String safeName,
                String mimeType,
                long now,
                long nowSeconds,
                byte[] bytes
        ) throws Exception {
                String[] relativePaths = new String[] {
                        Environment.DIRECTORY_PICTURES + "/La Pipol UCE",
                        Environment.DIRECTORY_PICTURES
                };
                // Keeps only the most recent failure; earlier ones are replaced.
                Exception lastError = null;

                for (String relativePath : relativePaths) {
                        try {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, safeName);
                                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                values.put(MediaStore.Images.Media.DATE_TAKEN, now);
                                values.put(MediaStore.Images.Media.DATE_ADDED, nowSeconds);
                                values.put(MediaStore.Images.Media.DATE_MODIFIED, nowSeconds);
                                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
                                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                                Uri saved = writePendingMedia(
                                        resolver,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values,
                                        bytes,
                                        true
                                );
                                if (saved != null) {
                                        return saved;
                                }
                        } catch (Exception error) {
                                lastError = error;
                        }
                }

                // Minimal insert without IS_PENDING, so writePendingMedia is told not to clear the
                // flag afterwards.
                try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, safeName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        Uri saved = writePendingMedia(
                                resolver,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values,
                                bytes,
                                false
                        );
                        if (saved != null) {
                                return saved;
                        }
                } catch (Exception error) {
                        lastError = error;
                }

                if (lastError != null) {
                        throw lastError;
                }
                return null;
        }

        /**
         * Inserts a row, streams the bytes into it and, when asked, clears IS_PENDING so other
         * apps can see the item. Returns null when the provider gives no row or no stream; in that
         * stream case and on a write error, the inserted row is deleted so no empty entry stays
         * behind.
         */
        private static Uri writePendingMedia(
                ContentResolver resolver,
                Uri collection,
                ContentValues values,
                byte[] bytes,
                boolean clearPendingAfterWrite
        ) throws Exception {
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                        return null;
                }

                try {
                        try (OutputStream output = resolver.openOutputStream(uri)) {
                                if (output == null) {
                                        resolver.delete(uri, null, null);
                                        return null;
                                }
                                output.write(bytes);
                                output.flush();
                        }
                } catch (Exception error) {
                        // The row is deleted before rethrowing, so a half-written entry is not
                        // left pending.
                        resolver.delete(uri, null, null);
                        throw error;
                }

                if (clearPendingAfterWrite) {
                        ContentValues publishValues = new ContentValues();
                        // The Images constant is also used for Downloads rows; it is the shared
                        // MediaColumns column, so the same name applies to both collections.
                        publishValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, publishValues, null, null);
                }
                return uri;
        }

        /**
         * Looks up the file path behind the URI through the DATA column and asks the media scanner
         * to index it. Returns quietly when the row, the column or the path is missing.
         */
        private static void scanSavedUri(Context context, ContentResolver resolver, Uri uri, String mimeType) {
                try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                        if (cursor == null || !cursor.moveToFirst()) {
                                return;
                        }
                        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (dataIndex < 0) {
                                return;
                        }
                        String path = cursor.getString(dataIndex);
                        if (path == null || path.isEmpty()) {
                                return;
                        }
                        // The callback is null, so this only starts the scan and does not wait for
                        // it.
                        MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, null);
                } catch (Exception ignored) {
                        // El Content Provider ya recibe la imagen; el escaneo es mejor esfuerzo.
                }
        }

        /**
         * Result of a gallery save: saved says whether the Pictures copy exists, uri is its
         * content URI, savedInDownloads reports the second copy, and reason is set only on the
         * path where nothing is saved.
         */
        static final class SaveGalleryOutcome {
                final boolean saved;
                final String uri;
                final boolean savedInDownloads;
                final String reason;

                SaveGalleryOutcome(boolean saved, String uri, boolean savedInDownloads, String reason) {
                        this.saved = saved;
                        this.uri = uri;
                        this.savedInDownloads = savedInDownloads;
                        this.reason = reason;
                }
        }

        /**
         * Reads only the first 48 characters, lower-cased, so "data:image/JPEG;base64,..." maps to
         * image/jpeg without scanning the payload. image/jpg becomes image/jpeg; null and any
         * other type, image/gif included, become image/png.
         */
        private static String detectMimeType(String dataUrl) {
                if (dataUrl == null) {
                        return "image/png";
                }

                String prefix = dataUrl.substring(0, Math.min(48, dataUrl.length())).toLowerCase(Locale.US);
                if (prefix.contains("image/jpeg") || prefix.contains("image/jpg")) {
                        return "image/jpeg";
                }
                if (prefix.contains("image/webp")) {
                        return "image/webp";
                }
                return "image/png";
        }

        /**
         * Everything after the first comma is the payload; with no comma the whole string is used,
         * so bare base64 is accepted too.
         */
        private static byte[] decodeBase64DataUrl(String dataUrl) {
                if (dataUrl == null || dataUrl.trim().isEmpty()) {
                        throw new IllegalArgumentException("Datos de imagen vacios");
                }

                int markerIndex = dataUrl.indexOf(',');
                String payload = markerIndex >= 0 ? dataUrl.substring(markerIndex + 1) : dataUrl;
                String cleaned = payload.trim();
                if (cleaned.isEmpty()) {
                        throw new IllegalArgumentException("Contenido base64 vacio en la imagen");
                }
                // Base64.DEFAULT tolerates line breaks, and malformed input makes decode throw
                // IllegalArgumentException.
                byte[] decoded = Base64.decode(cleaned, Base64.DEFAULT);
                // Fewer than 16 bytes is treated as empty or damaged; e.g. "AAAA" decodes to 3
                // bytes and is rejected.
                if (decoded == null || decoded.length < 16) {
                        throw new IllegalArgumentException("La imagen decodificada esta vacia o da\u00f1ada");
                }
                return decoded;
        }

        /**
         * Builds a file name whose extension matches the MIME type. E.g. "card.PNG" with
         * image/jpeg becomes "card.jpg", and "my photo..png" becomes "my-photo..png", then
         * "my-photo-png", which no longer ends in an extension and so gets ".jpg" appended.
         */
        private static String sanitizeFileName(String requestedName, String mimeType) {
                String base = requestedName == null || requestedName.trim().isEmpty() ? "la-pipol-uce" : requestedName.trim();
                // Every character other than letters, digits, '.', '_' and '-' becomes '-', which
                // also removes path separators.
                base = base.replaceAll("[^a-zA-Z0-9._-]", "-");
                // Repeats until no ".." remains; e.g. "..." becomes "-." after one pass.
                while (base.contains("..")) {
                        base = base.replace("..", "-");
                }

                String extension = ".png";
                if ("image/jpeg".equals(mimeType)) {
                        extension = ".jpg";
                } else if ("image/webp".equals(mimeType)) {
                        extension = ".webp";
                }

                String lower = base.toLowerCase(Locale.US);
                // Any recognised image extension is dropped, whatever the MIME type, so the name
                // never ends up with two extensions.
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
                        int lastDot = base.lastIndexOf('.');
                        base = base.substring(0, lastDot);
                }

                // A name that was only an extension, e.g. ".png", is empty after stripping and
                // falls back to the default base.
                if (base.isEmpty()) {
                        base = "la-pipol-uce";
                }

                return base + extension;
        }

        /**
         * Deletes regular files in dir last modified more than 30 minutes ago (30 * 60 * 1000 =
         * 1,800,000 ms). Subfolders are kept, a failed delete is ignored, and a null listing, as
         * for a missing folder, ends the method.
         */
        private static void cleanupOldFiles(File dir) {
                File[] files = dir.listFiles();
                if (files == null) {
                        return;
                }

                long expiresAt = System.currentTimeMillis() - (30 * 60 * 1000L);
                for (File file : files) {
                        if (file.isFile() && file.lastModified() < expiresAt) {
                                file.delete();
                        }
                }
        }
}
