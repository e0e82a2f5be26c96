package net.telvira.pojavlaunch.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.telvira.pojavlaunch.Tools;

/** Plain HTTP GET helpers. */
public final class DownloadUtils {
    private DownloadUtils() {}

    /** The body of a GET as UTF-8 text; any answer but 200 is an IOException. */
    public static String downloadString(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            return Tools.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** An open GET connection that answered 200; the caller reads and disconnects it. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }
}
