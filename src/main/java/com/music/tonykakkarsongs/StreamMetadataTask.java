package com.music.tonykakkarsongs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page "7.html" of a live stream's server, executed with the stream
 * URL. Hands a ShoutcastInfo, or null when there is no valid status, to the callback.
 */
class StreamMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    // The page is one short line; a server that streams audio instead is cut off here.
    private static final int MAX_CHARS = 8192;
    private final ShoutcastInfoCallback callback;

    StreamMetadataTask(ShoutcastInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String streamUrl = params.length > 0 ? params[0] : null;
        if (streamUrl == null || streamUrl.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl.trim());
            String scheme = stream.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            // Same scheme, host and port as the stream; port -1 keeps the scheme's default.
            URL statusUrl = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // SHOUTcast answers browsers with HTML, other clients with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String html = readPage(connection.getInputStream(), charsetOf(connection.getContentType()));
            if (isCancelled()) {
                return null;
            }
            return ShoutcastInfo.parse(html);
        } catch (IOException exception) {
            return null;
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String charsetOf(String contentType) {
        // "text/html; charset=ISO-8859-1" gives "ISO-8859-1"; UTF-8 when none is named.
        if (contentType != null) {
            int index = contentType.toLowerCase(java.util.Locale.US).indexOf("charset=");
            if (index >= 0) {
                String charset = contentType.substring(index + "charset=".length()).trim();
                int semicolon = charset.indexOf(';');
                if (semicolon >= 0) {
                    charset = charset.substring(0, semicolon).trim();
                }
                charset = charset.replace("\"", "");
                try {
                    if (charset.length() > 0 && java.nio.charset.Charset.isSupported(charset)) {
                        return charset;
                    }
                } catch (IllegalArgumentException exception) {
                    // An illegal charset name falls back to UTF-8.
                }
            }
        }
        return "UTF-8";
    }

    private String readPage(InputStream input, String charset) throws IOException {
        Reader reader = new InputStreamReader(input, charset);
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (!isCancelled() && page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
                // Stop as soon as the status line is complete.
                if (page.indexOf("</body>") >= 0 || page.indexOf("</BODY>") >= 0) {
                    break;
                }
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    void deliver(ShoutcastInfo info) {
        callback.onShoutcastInfo(info);
    }
}
