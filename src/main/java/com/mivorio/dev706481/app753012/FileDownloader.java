/*
 * Each request intent carries FROM_URI and TO_PATH, and may add an Accept header, a list of
 * refused MIME types and AUTOPLAY. Every reply is a broadcast that carries FROM_URI. A download
 * and its CANCEL meet through cancelledUris: onStartCommand marks the URI on the main thread, the
 * worker checks the mark before connecting and between reads, and the CANCEL intent's own turn on
 * the worker clears the mark.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one at a time on its worker thread, and answers with DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A reply of an unacceptable MIME type is refused. The CANCEL
 * action is taken on the main thread, so it stops the download that is running, or a queued one,
 * which then answers CANCELLED when its turn comes.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.mivorio.dev706481.app753012.FileDownloader.action.CANCEL";
    /**
     * Prefix of every reply action; reply() appends the status word, giving for example the prefix
     * followed by DOWNLOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev706481.app753012.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.mivorio.dev706481.app753012.extra.FROM_URI";
    private static final String TO_PATH = "com.mivorio.dev706481.app753012.extra.TO_PATH";
    private static final String AUTOPLAY = "com.mivorio.dev706481.app753012.extra.AUTOPLAY";

    /**
     * The URIs whose download is cancelled, running or queued. Each CANCEL intent is queued after
     * its download, so handling it drops the mark.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not in worker order, so a
        // download already holding the worker sees the mark at its next read.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(FROM_URI);
            if (from != null)
                cancelledUris.add(from);
        }
        // The CANCEL intent is still queued, so the worker reaches it later and removes the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String from = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(from);
            return;
        }
        // A download that was still queued when it was cancelled: it is reported CANCELLED without
        // connecting.
        if (cancelledUris.contains(from)) {
            sendBroadcast(reply("CANCELLED", from));
            return;
        }
        String to = intent.getStringExtra(TO_PATH);
        String accept = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ACCEPT_HEADER");
        ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev706481.app753012.extra.UNACCEPTABLE_MIME_TYPES");

        // DOWNLOADING also carries the destination path, so a receiver learns where the file will
        // be written.
        Intent downloading = reply("DOWNLOADING", from);
        downloading.putExtra(TO_PATH, to);
        sendBroadcast(downloading);

        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 becomes an ERROR with code and message, such as "HTTP 404
            // Not Found"; the finally block still disconnects.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(from, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing Content-Type header gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            // With no list every type is accepted; entries must be lower case to match.
            if (refused != null && refused.contains(mimeType)) {
                sendError(from, "Unacceptable MIME type " + mimeType);
                return;
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel mark is checked before each read of up to 8192 bytes, so a cancel
                // stops the copy at the next chunk boundary.
                while (!cancelledUris.contains(from) && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            // A cancelled download deletes its partial file before replying.
            if (cancelledUris.contains(from)) {
                file.delete();
                sendBroadcast(reply("CANCELLED", from));
            } else {
                Intent downloaded = reply("DOWNLOADED", from);
                downloaded.putExtra(TO_PATH, to);
                // AUTOPLAY is echoed from the request and is false when the request did not set
                // it.
                downloaded.putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // Also reached for a malformed or null URI; any partial file is deleted, and the
            // exception text becomes the error message.
            file.delete();
            sendError(from, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(String what, String from) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, from);
        return intent;
    }

    private void sendError(String from, String message) {
        Intent error = reply("ERROR", from);
        error.putExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
