/*
 * Serializable bean for one video. VideoSitemapDao sets its number, its title (tags stripped,
 * XML-escaped) and its thumbnail, and never sets content or player.
 */
package belroria.sitemap.xdto;

import java.io.Serializable;

public class Video implements Serializable {
    /**
     * Defaults to 0 when unset; VideoUrlMap stores it as the map value in string form.
     */
    private int _number;
    private String _title;
    private String _thumbnail;
    private String _content;
    private String _player;        
    
    public String getContent() { return _content; }
    public int getNumber() { return _number; }
    public String getPlayer() { return _player; }
    public String getThumbnail() { return _thumbnail; }
    public String getTitle() { return _title; }
    
    public void setContent(String content) { _content = content; }
    public void setNumber(int number) { _number = number; }
    public void setPlayer(String player) { _player = player; }
    public void setThumbnail(String thumbnail) { _thumbnail = thumbnail; }
    public void setTitle(String title) { _title = title; }
}
