/*
 * Serializable holder pairing one sitemap location path with its Video.
 */
package belroria.sitemap.xdto;

import java.io.Serializable;

public class Url implements Serializable {
    private String _loc;
    private Video _video; 
    
    public String getLoc() { return _loc; }
    public Video getVideo() { return _video; }
    
    public void setLoc(String loc) { _loc = loc; }
    public void setVideo(Video video) { _video = video; }
}
