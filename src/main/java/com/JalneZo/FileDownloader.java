/*
 * Each request opens an HTTP connection, rejects non-2xx replies and listed MIME types, and then
 * streams the body to the target file, broadcasting progress after each chunk. Every broadcast
 * carries the request's extras, so receivers identify the download by FROM_URI and TO_PATH. Every
 * IOException becomes a single ERROR broadcast carrying the exception text, and the connection is
 * always disconnected in finally.
 */
package com.JalneZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time on its worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        String _fromUri = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");
        List<String> _unacceptableTypes = pIntent.getStringArrayListExtra("com.JalneZo.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so DOWNLOADING arrives even for requests that fail afterwards.
        broadcast(pIntent, "DOWNLOADING");
        HttpURLConnection _connection = null;
        try {
            _connection = (HttpURLConnection) new URL(_fromUri).openConnection();
            // setRequestProperty has to come before getResponseCode, which sends the request.
            _connection.setRequestProperty("Accept", pIntent.getStringExtra("com.JalneZo.extra.ACCEPT_HEADER"));
            int _code = _connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while 301
            // and 404 give 3 and 4 and throw.
            if (_code / 100 != 2) {
                throw new IOException("HTTP " + _code + " for " + _fromUri);
            }
            String _type = _connection.getContentType();
            // Parameters are dropped before matching, so "text/html; charset=utf-8" becomes
            // "text/html"; the list must therefore hold bare, lowercase types.
            if (_type != null && _unacceptableTypes != null && _unacceptableTypes.contains(_type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + _type + " for " + _fromUri);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long _totalBytes = _connection.getContentLengthLong();
            long _progressBytes = 0;
            byte[] _buffer = new byte[65536];
            try (InputStream _in = _connection.getInputStream();
                 OutputStream _out = new FileOutputStream(pIntent.getStringExtra("com.JalneZo.extra.TO_PATH"))) {
                // read returns -1 at the end of the stream, which ends the loop.
                for (int _read; (_read = _in.read(_buffer)) > 0; ) {
                    _out.write(_buffer, 0, _read);
                    _progressBytes += _read;
                    // One broadcast per chunk of up to 65536 bytes: a 200000-byte body gives at
                    // least four PROGRESS broadcasts, the last with PROGRESS_BYTES 200000.
                    send(broadcastIntent(pIntent, "PROGRESS")
                            .putExtra("com.JalneZo.extra.PROGRESS_BYTES", _progressBytes)
                            .putExtra("com.JalneZo.extra.TOTAL_BYTES", _totalBytes));
                }
            }
            // Reached only after both streams are closed, so the file is complete when DOWNLOADED
            // goes out.
            broadcast(pIntent, "DOWNLOADED");
        } catch (IOException e) {
            // A partly written file is left at TO_PATH; ERROR_MESSAGE holds the exception's class
            // and message.
            send(broadcastIntent(pIntent, "ERROR").putExtra("com.JalneZo.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (_connection != null) {
                _connection.disconnect();
            }
        }
    }

    /** The broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT. */
    private static Intent broadcastIntent(Intent pRequest, String pName) {
        // putExtras copies every extra of the request onto the new intent.
        return new Intent("com.JalneZo.FileDownloader.broadcast." + pName)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(pRequest);
    }

    private void broadcast(Intent pRequest, String pName) {
        send(broadcastIntent(pRequest, pName));
    }

    private void send(Intent pIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(pIntent);
    }
}
