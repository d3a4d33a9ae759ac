/*
 * Loads a pipe-delimited video map resource into memory and answers lookups from a video number to
 * all of its mapped values. getInstance creates the shared instance on first use, and
 * getNewInstance discards it so the resource is read again. lookup reads the map the constructor
 * built.
 */
package belroria.thinkwell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbStringList;
import sb.util.SbUtilities;

public class VideoMapManager {
    
    private static VideoMapManager __instance;
    
    public static VideoMapManager getInstance() throws Exception {
        if(__instance == null) {
            __instance = new VideoMapManager();
        }
        return __instance;
    }
    
    public static VideoMapManager getNewInstance() throws Exception {
        __instance = null;
        return getInstance();
    }
    
    Logger _logger = LoggerFactory.getLogger(VideoMapManager.class);
    /**
     * Key is token 2 of a line; its list holds token 3 of every line with that key, in file order.
     */
    Map<String, List<String>> _fileMap = new HashMap<String,List<String>>();
    
    public VideoMapManager() throws Exception {
        String s = SbUtilities.getResource("thinkwell_video_map.txt", "", getClass());
        SbStringList sbl = new SbStringList(s,"\n");
        _logger.info("Map file: " + sbl.getCount());
        // For example, two lines sharing token 2 "4980", with token 3 values "a" and "b", give
        // 4980 → [a, b].
        for(int t = sbl.getCount(),i=0;i < t;i++) {
            String v = sbl.getElementAt(i);
            String id = SbUtilities.getToken(v, 2, "|");
            String vid = SbUtilities.getToken(v, 3, "|");
            List<String> l = _fileMap.get(id);
            if(l == null) {
                l = new ArrayList<String>();
                _fileMap.put(id, l);
            }
            l.add(vid);
        }
    }
    
    /**
     * Returns a new array on each call, and an empty array rather than null for an unknown number.
     */
    public String[] lookup(String videoNumber) {
        List<String> l = _fileMap.get(videoNumber);
        if(l != null) {
            return l.toArray(new String[l.size()]);
        }
        return new String[]{};
    }
    
    public static void main(String[] args) {
        try {
            VideoMapManager.getInstance().lookup("4980");
            System.out.println("Complete");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
