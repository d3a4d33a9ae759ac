package belroria.inmh.link;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** given a book chapter and section #, return the
 *  title string for that page as found in BOOK_TOC
 */
public class GtBookTitleLookup {
    
    private GtBookTitleLookup() {
    }
    
    /**
     * Pairs a level-2 chapter entry for the text code with its level-3 child section by title
     * numbers. Returns null when nothing matches; only the first matching row is read.
     */
    public static String lookupTitle(Connection conn, String textCode, int chapter, int section) throws Exception {
        PreparedStatement ps = null;
        String sql = 
        	"SELECT t2.title as chapter_title, t3.title as section_title " +
        	" FROM   BOOK_TOC t2, BOOK_TOC t3 " +
        	" WHERE t2.TEXTCODE = ? " +
        	" AND   t2.level = 2 " +
        	" and   t2.title_number = ? " +
        	" and   t3.parent = t2.id " +
        	" and   t3.level = 3 " +
        	" and   t3.title_number = ? " ;
        
        ps = conn.prepareStatement(sql);
        try {
        ps.setString(1, textCode);
        ps.setInt(2, chapter);
        ps.setInt(3, section);
        
        ResultSet rs = ps.executeQuery();
        String title = null;
        if (rs.first()) {
        	String chapTitle = rs.getString("chapter_title");
        	String secTitle = rs.getString("section_title");
        	// a section titled 'Exercises' is reported by its chapter title
        	title = secTitle.equalsIgnoreCase("Exercises") ? chapTitle : secTitle;
        }
        
        return title;
        } finally {
            // closing the statement also closes its result set
            ps.close();
        }
    }
}
