/*
 * Lazily builds and caches a map from "/" plus each sitemap location to its video number as a
 * string, using VideoSitemapDao. A Flushable registered with BelroriaFlusher clears the cache, so
 * the next call rebuilds it from the database. getVideoUrlForNum searches the same map in reverse.
 */
package belroria.sitemap;

import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.sitemap.xdto.Url;
import belroria.sitemap.xdto.Video;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUrlMap {

    static private volatile Map<String, String> videoUrlMap;

    static {
        Flushable flusher = new Flushable() {
            @Override
            public synchronized void flush() {
                videoUrlMap = null;
            }
        };

        BelroriaFlusher.getInstance().addFlushable(flusher);
    }

    public static Map<String, String> getVideoUrlMap() {
        // The volatile field is read once into a local, so a concurrent flush cannot turn it null
        // between the check and the return. Concurrent callers may each build a map; the last one
        // stored stays.
        Map<String, String> map = videoUrlMap;
        if (map != null) {
            return map;
        }

        VideoSitemapDao dao = new VideoSitemapDao();
        List<Url> urls = dao.getSitemapUrls();

        map = new HashMap<String, String>(urls.size());

        for (Url url : urls) {
            Video v = url.getVideo();
            if (v != null) {
                String key = "/" + url.getLoc();
                String value = String.valueOf(v.getNumber());
                map.put(key, value);
            }
        }
        videoUrlMap = map;
        return map;
    }

    public static String getVideoUrlForNum(String num) {
        Map<String, String> map = getVideoUrlMap();
        // A linear scan of every entry; if several paths share a number, whichever HashMap order
        // reaches first is returned, and null means no match.
        for (String key : map.keySet()) {
            String val = map.get(key);
            if (val.equals(num)) {
                return key;
            }
        }
        return null;
    }
}
