/*
 * Tests the ShareMedia plugin and the DirectNativeShareBridge JavaScript interface. Most cases go
 * both through the Capacitor message path (call, then AndroidHost.callPlugin, reading "data" or
 * "error.message") and directly on the bridge, whose methods return JSON strings with "ok",
 * "error" and result fields. A loopback HttpServer serves image bytes for the fetch tests. The
 * share, temp-file and gallery tests check chooser intents, files in the cache directory,
 * FileProvider URIs and MediaStore insert and update statements. launch runs before each test and
 * stopServer after each.
 */
package com.elrator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ShadowServiceWorkerController.class)
public class ShareMediaTest {

    /**
     * 32 deterministic bytes, (byte)(i * 7); for example, index 31 gives 217, stored as -39. The
     * tests only compare these bytes after round trips and never parse them as an image.
     */
    private static final byte[] IMAGE = new byte[32];
    static {
        for (int i = 0; i < IMAGE.length; i++) IMAGE[i] = (byte) (i * 7);
    }

    private MainActivity activity;
    private MainActivity.DirectNativeShareBridge nativeShare;

    @Before
    public void launch() throws Exception {
        activity = (MainActivity) AndroidHost.launch().get();
        // The bridge object is taken from the WebView's registered interfaces, so direct calls hit
        // the same instance the page would.
        nativeShare = (MainActivity.DirectNativeShareBridge)
            shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("LaPipolNativeShare");
    }

    private static String dataUrl(String mimeType, byte[] bytes) {
        // NO_WRAP keeps the payload on one line. For example, ("image/png", {1,2,3}) gives
        // "data:image/png;base64,AQID".
        return "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private JSONObject call(String methodName, Object... keyValues) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String name throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) options.put((String) keyValues[i], keyValues[i + 1]);
        return AndroidHost.callPlugin(activity, methodName, options);
    }

    private static String error(JSONObject message) throws Exception {
        // Rejections arrive as {"error":{"message":...}}. On a successful reply getJSONObject
        // throws JSONException, which fails the test.
        return message.getJSONObject("error").getString("message");
    }

    /** Intent inside the next chooser that the activity started. */
    private Intent nextChosenIntent() {
        // Consumes the next recorded activity start, so calls must follow the order of the shares.
        // If nothing was started, this is null and the test fails.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    // Trabajo 3
    private HttpServer server;

    @After
    public void stopServer() {
        // Only some tests start a server, hence the null check. stop(0) does not wait for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reports below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /huge.png returns 8 MiB plus one byte (8,388,609), which the oversize test expects
            // to be refused. /missing.png returns 404 with no body (-1), and every other path
            // returns IMAGE.
            byte[] body = path.equals("/huge.png") ? new byte[8 * 1024 * 1024 + 1] : IMAGE;
            if (path.equals("/missing.png")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The header carries a charset parameter, yet the expected data URL uses plain
                // "image/webp", so the fetch must keep only the media type.
                exchange.getResponseHeaders().set("Content-Type", "image/webp; charset=binary");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void fetchesRemoteImageAsDataUrlFromPluginAndBridge() throws Exception {
        String base = serve();
        String expected = dataUrl("image/webp", IMAGE);

        // "/card" has no extension, so the MIME type can only come from the response header.
        JSONObject message = call("fetchImageAsDataUrl", "url", base + "/card");
        assertEquals(expected, message.getJSONObject("data").getString("dataUrl"));
        JSONObject direct = new JSONObject(nativeShare.fetchImageAsDataUrl(base + "/card"));
        assertEquals(expected, direct.getString("dataUrl"));
    }

    @Test
    public void fetchRefusesBadSchemeHttpErrorsAndOversize() throws Exception {
        String base = serve();

        // Both ftp: through the plugin and file: through the bridge must be refused.
        assertEquals("URL invalida para imagen", error(call("fetchImageAsDataUrl", "url", "ftp://127.0.0.1/a.png")));
        assertEquals("URL invalida para imagen",
            new JSONObject(nativeShare.fetchImageAsDataUrl("file:///a.png")).getString("error"));
        assertEquals("No se pudo obtener la imagen: HTTP 404 al descargar imagen",
            error(call("fetchImageAsDataUrl", "url", base + "/missing.png")));
        JSONObject huge = new JSONObject(nativeShare.fetchImageAsDataUrl(base + "/huge.png"));
        assertFalse(huge.getBoolean("ok"));
        assertEquals("La imagen excede el limite permitido", huge.getString("error"));
    }

    // Trabajo 4
    @Test
    public void sharesTextAndImageThroughTheChooser() throws Exception {
        assertTrue(call("shareContent", "title", "La Pipol", "text", "Hola").getBoolean("success"));
        Intent text = nextChosenIntent();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Hola", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("La Pipol", text.getStringExtra(Intent.EXTRA_SUBJECT));

        // No extension is given, so ".png" comes from the data URL's MIME type. The file lands in
        // cache/share-cards and is exposed under the FileProvider path share_cards.
        JSONObject options = new JSONObject().put("dataUrl", dataUrl("image/png", IMAGE)).put("fileName", "tarjeta");
        assertTrue(new JSONObject(nativeShare.shareContent(options.toString())).getBoolean("ok"));
        Intent image = nextChosenIntent();
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.elrator.app.fileprovider/share_cards/tarjeta.png", stream.toString());
        assertEquals("image/png", image.getType());
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File written = new File(activity.getCacheDir(), "share-cards/tarjeta.png");
        assertArrayEquals(IMAGE, Files.readAllBytes(written.toPath()));
        try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(IMAGE, shared.readAllBytes());
        }

        // Whitespace-only text counts as missing content.
        assertEquals("Falta contenido para compartir", error(call("shareContent", "text", "  ")));
    }

    // Trabajo 5
    @Test
    public void preparesTemporaryImageFile() throws Exception {
        // "../Mi Foto.png" must become "--Mi-Foto.jpg": the parent reference, the separator and
        // the space each turn into '-', and the extension follows image/jpeg rather than the given
        // name.
        JSONObject message = call("prepareTempImage", "dataUrl", dataUrl("image/jpeg", IMAGE), "fileName", "../Mi Foto.png");
        Uri fileUri = Uri.parse(message.getJSONObject("data").getString("fileUri"));
        assertEquals("file", fileUri.getScheme());
        File file = new File(fileUri.getPath());
        assertEquals(new File(activity.getCacheDir(), "share-cards/--Mi-Foto.jpg"), file);
        assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));

        // Without a dataUrl the call is rejected.
        assertEquals("Falta la imagen para compartir", error(call("prepareTempImage", "fileName", "x.png")));
    }

    // Trabajo 6
    @Test
    public void savesImageToGalleryAndDownloads() throws Exception {
        JSONObject data = call("saveImageToGallery", "dataUrl", dataUrl("image/png", IMAGE), "fileName", "galeria")
            .getJSONObject("data");
        assertTrue(data.getBoolean("saved"));
        assertTrue(data.getBoolean("savedInDownloads"));
        ContentResolver resolver = activity.getContentResolver();
        Uri saved = Uri.parse(data.getString("uri"));
        try (InputStream in = resolver.openInputStream(saved)) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
        // The first insert places the image under the given relative path, with the MIME extension
        // added to "galeria".
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/La Pipol UCE", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("galeria.png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The first update targets the returned URI and sets IS_PENDING to 0, publishing the
        // entry.
        ShadowContentResolver.UpdateStatement published = shadowOf(resolver).getUpdateStatements().get(0);
        assertEquals(saved, published.getUri());
        assertEquals(Integer.valueOf(0), published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // Saving without a fileName still succeeds and yields a MediaStore content URI.
        JSONObject direct = new JSONObject(nativeShare.saveImageToGallery(
            new JSONObject().put("dataUrl", dataUrl("image/png", IMAGE)).toString()));
        assertTrue(direct.getBoolean("saved"));
        assertTrue(direct.getString("uri").startsWith("content://media/"));

        // Fifteen zero bytes decode without error but are rejected as empty or damaged, while the
        // 32-byte IMAGE is accepted.
        JSONObject tiny = new JSONObject(nativeShare.saveImageToGallery(
            new JSONObject().put("dataUrl", dataUrl("image/png", new byte[15])).toString()));
        assertFalse(tiny.getBoolean("ok"));
        assertEquals("La imagen decodificada esta vacia o da\u00f1ada", tiny.getString("error"));
        // A payload of only a space after the comma counts as empty base64, and the plugin
        // prefixes the gallery failure text.
        assertEquals("No se pudo guardar en galeria: Contenido base64 vacio en la imagen",
            error(call("saveImageToGallery", "dataUrl", "data:image/png;base64, ")));
    }

    // Trabajo 7
    @Test
    public void opensSavedImageInAViewer() throws Exception {
        String saved = new JSONObject(nativeShare.saveImageToGallery(
            new JSONObject().put("dataUrl", dataUrl("image/webp", IMAGE)).toString())).getString("uri");

        assertTrue(call("openSavedImage", "uri", saved).getBoolean("success"));
        Intent view = nextChosenIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(saved), view.getData());
        assertEquals("image/webp", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A file: URI is refused with ok false.
        JSONObject refused = new JSONObject(nativeShare.openSavedImage("file:///sdcard/Pictures/a.png"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Ubicacion de imagen no valida", refused.getString("error"));
    }

    // Reglas: nombres de archivo y tipo MIME, vistos en el archivo temporal que se escribe.
    private String tempName(String dataUrl, String fileName) throws Exception {
        Uri fileUri = Uri.parse(call("prepareTempImage", "dataUrl", dataUrl, "fileName", fileName)
            .getJSONObject("data").getString("fileUri"));
        // The last path segment is the written file's name, which lets the naming rules be checked
        // without touching the file.
        return fileUri.getLastPathSegment();
    }

    @Test
    public void fileNamesAreFlattenedAndGetTheImageExtension() throws Exception {
        String png = dataUrl("image/png", IMAGE);
        // Each ".." and '/' becomes '-', so two levels give four dashes.
        assertEquals("----etc-passwd.png", tempName(png, "../../etc/passwd"));
        assertEquals("a-.b.png", tempName(png, "a...b"));
        // A trailing ".JPEG" is dropped regardless of case and replaced by the MIME extension,
        // while ".gif" is kept as part of the name.
        assertEquals("Tarjeta-UCE.png", tempName(png, "Tarjeta UCE.JPEG"));
        assertEquals("foto.gif.png", tempName(png, "foto.gif"));
        // A name that is only an extension falls back to a default base name.
        assertEquals("la-pipol-uce.webp", tempName(dataUrl("image/webp", IMAGE), ".webp"));
    }

    @Test
    public void mimeTypeComesFromTheDataUrlHeader() throws Exception {
        // The header is matched case-insensitively, with "jpg" giving .jpg. GIF and a missing
        // "data:" header both fall back to PNG.
        assertEquals("a.jpg", tempName(dataUrl("IMAGE/JPG", IMAGE), "a"));
        assertEquals("a.webp", tempName(dataUrl("image/webp", IMAGE), "a"));
        assertEquals("a.png", tempName(dataUrl("image/gif", IMAGE), "a"));
        assertEquals("a.png", tempName(Base64.encodeToString(IMAGE, Base64.NO_WRAP), "a"));
    }

    @Test
    public void nativeShareBridgeReportsBadJsonAsNotOk() throws Exception {
        // A null argument is reported as missing content rather than thrown.
        JSONObject nothing = new JSONObject(nativeShare.shareContent(null));
        assertFalse(nothing.getBoolean("ok"));
        assertEquals("Falta contenido para compartir", nothing.getString("error"));
        // Unparsable JSON returns ok false with a non-empty error, and so does a null argument.
        JSONObject malformed = new JSONObject(nativeShare.saveImageToGallery("{dataUrl:"));
        assertFalse(malformed.getBoolean("ok"));
        assertFalse(malformed.getString("error").isEmpty());
        assertFalse(new JSONObject(nativeShare.saveImageToGallery(null)).getBoolean("ok"));
    }
}
