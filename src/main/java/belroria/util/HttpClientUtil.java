package belroria.util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * Plain HTTP checks (through the JDK's URL connection, so the JVM's proxy settings apply).
 */
public class HttpClientUtil {

    /**
     * Sends a GET to the URL.
     *
     * @return true when the server answers 200 OK; false on any other status or any error
     */
    public static boolean checkHttpGetForUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(60 * 1000);
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK)
                return true;
            LoggerFactory.getLogger(HttpClientUtil.class).warn("GET " + url + " answered " + status);
        } catch (Exception e) {
            LoggerFactory.getLogger(HttpClientUtil.class).warn("GET " + url + " failed", e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }
}
