package com.music.tonykakkarsongs;

/**
 * Status of a SHOUTcast v1 server as given by its "7.html" page:
 * {@code <body>currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>}.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String name = "";

    /**
     * The one instance that stands for "no status"; callers compare it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song or stream title, "" when there is none.
     */
    String getName() {
        return name;
    }

    /**
     * Parses a 7.html page. Returns null when the page holds no valid status line.
     */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        if (start < 0) {
            return null;
        }
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The title is the last field and may itself contain commas.
        String[] fields = html.substring(start, end).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException exception) {
            return null;
        }
        if (fields.length == 7) {
            info.name = unescape(fields[6].trim());
        }
        return info;
    }

    private static String unescape(String text) {
        // The server writes the title HTML-escaped; &amp; goes last so "&amp;lt;" stays "&lt;".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
