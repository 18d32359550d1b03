package com.mivorio.dev706481.app753012;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's status: fetches the /7.html page of the stream's server and parses its
 * one line, "current listeners, stream status, peak, max, unique listeners, bitrate, song title",
 * into an AudioResult. Unless the task is cancelled, the listener hears on the UI thread: a failed
 * lookup first calls onError with the stream URL, then every lookup ends with onResult
 * (AudioResult.empty() after a failure), so the progress dialog always closes.
 */
public final class StreamStatusTask extends AsyncTask<String, Void, AudioResult> implements TrackInfoTask {
    /**
     * Hears a lookup's outcome. The screens record the URL of a code -1 or -3 failure and do not ask
     * that stream's server again.
     */
    interface LoaderListener {
        void onResult(AudioResult result);

        void onError(String url, int code);
    }

    private LoaderListener listener;
    private String errorUrl;
    private int errorCode;

    public StreamStatusTask(LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        // Codes: -1 the server answered, but not with a status page (an HTTP error, or an HTML page
        // without the seven values); -3 the answer is not an HTML page at all (e.g. the stream
        // itself), and it is not read; -2 no answer (network failure), worth asking again later.
        HttpURLConnection connection = null;
        try {
            // getResponseCode and the read below can throw IOException, which lands in the -2
            // branch.
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast servers hand their HTML pages only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(urls[0], -1);
            }
            // A missing Content-Type becomes "", which fails the text/html test and gives -3.
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.US);
            if (!type.startsWith("text/html")) {
                return fail(urls[0], -3);
            }
            int charsetAt = type.indexOf("charset=");
            StringBuilder page = new StringBuilder();
            // For "text/html; charset=utf-8" everything after "charset=" is used; with no charset
            // the page is read as ISO-8859-1.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), charsetAt < 0 ? "ISO-8859-1" : type.substring(charsetAt + 8).trim())) {
                char[] buffer = new char[1024];
                for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                    page.append(buffer, 0, n);
                }
            }
            // The song title is last and may itself hold commas.
            String[] values = Html.fromHtml(page.toString(), Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
            // Limit 7 keeps commas inside the title: "3,1,10,100,5,128,Song, Part 2" gives the
            // title "Song, Part 2"; a line with fewer values gives -1.
            if (values.length != 7) {
                return fail(urls[0], -1);
            }
            return new AudioResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return fail(urls[0], -1);
        } catch (IOException e) {
            return fail(urls[0], -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * No failure code is 0, so errorCode 0 after the run means success.
     */
    private AudioResult fail(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return AudioResult.empty();
    }

    @Override
    protected void onCancelled() {
        // AsyncTask runs onCancelled instead of onPostExecute once cancelled; clearing the
        // listener also stops any later use.
        listener = null;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (listener != null) {
            // The error goes first, so the listener can note the URL before onResult closes the
            // dialog.
            if (errorCode != 0) {
                listener.onError(errorUrl, errorCode);
            }
            listener.onResult(result);
        }
    }
}
