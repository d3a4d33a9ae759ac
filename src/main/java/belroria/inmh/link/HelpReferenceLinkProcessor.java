/*
 * Replaces the inmh_link rows of one link type for each help page named in a HelpReferenceLinks
 * set with rows built from that set's linked items. processLinks takes one connection from the
 * configured data source and visits the reference links in list order. For each page it calls
 * clearExistingLinks and then addLinksFor. Each linked item needs a title: the one given in the
 * XML is used, or else getLinkResourceTitle derives one from the link type and key. The video type
 * reads TW_VIDEOS, workbook reads BOOK_TOC through GtBookTitleLookup, and activity and cmextra
 * build the title from the key alone.
 */
package belroria.inmh.link;

import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class HelpReferenceLinkProcessor {
    /**
     * The link set that supplies the page list, the link type and the optional path prefix; this
     * class only reads it.
     */
    HelpReferenceLinks links;

    public HelpReferenceLinkProcessor(HelpReferenceLinks links) {
        this.links = links;
    }

    public void processLinks() throws Exception {
        Connection conn = null;
        try {
            conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            // With fileBase "books/a" and a link file "p1.html", the stored file is
            // "books/a/p1.html"; with no fileBase the link file is used unchanged, so it must
            // match the file column as stored.
            String fileBase = links.getFileBase() != null ? links.getFileBase() + "/" : "";
            for (HelpReferenceLink link : links.getReferenceLinks()) {
                String file = fileBase + link.getFile();
                // Deleting first makes a rerun replace this page's links of this type instead of
                // duplicating them; links of other types for the same page are left alone.
                clearExistingLinks(conn, file, links.getType());
                addLinksFor(conn, file, links.getType(), link.getLinkedItems());
            }
        } catch (Exception e) {
            // The error is printed here and rethrown, so callers still see the failure.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
    }

    private void clearExistingLinks(Connection conn, String file, String type) throws Exception {
        // The count only triggers a warning; a page missing from inmh_map still has its links
        // deleted and inserted.
        PreparedStatement st = conn.prepareStatement("select count(*) from inmh_map where file = ?");
        try {
            st.setString(1, file);
            ResultSet rs = st.executeQuery();
            // A count(*) query always returns exactly one row, so the row is read without testing
            // next().
            rs.next();
            if (rs.getInt(1) == 0) {
                SbLogger.postMessage("warning: File '" + file + "' does not not exist in inmh_map", "inmh");
            }
        } finally {
            st.close();
        }
        PreparedStatement del = conn.prepareStatement("delete from inmh_link where link_type = ? and file = ?");
        try {
            del.setString(1, type);
            del.setString(2, file);
            del.executeUpdate();
        } finally {
            del.close();
        }
    }

    private void addLinksFor(Connection conn, String file, String linkType, List<LinkedItem> linkItems) throws Exception {
        // One insert statement serves every item, with all four parameters set again on each pass.
        PreparedStatement ps = conn
                .prepareStatement("insert into inmh_link(file, link_type, link_key, link_title)values(?,?,?,?)");
        try {
        SbLogger.postMessage("File: " + file + " adding " + linkItems.size() + " linked items", "inmh");
        for (LinkedItem li : linkItems) {
            ps.setString(1, file);
            String key = li.getKey();
            // Items with an empty key are skipped without any log message.
            if (key.length() == 0) {
                continue;
            }

            String resourceTitle = li.getTitle() != null ? li.getTitle() : getLinkResourceTitle(conn, linkType, key);
            // A three-character key that resolved no title is retried with "10" in front: "123"
            // becomes "10123". If that lookup succeeds, the padded key is what gets stored as
            // link_key.
            if (resourceTitle == null && key.length() == 3) {
                // some keys end up only being 3 digits, so we pad
                key = "10" + key;
                // try once more to resolve title
                resourceTitle = li.getTitle() != null ? li.getTitle() : getLinkResourceTitle(conn, linkType, key);
            }

            if (resourceTitle != null) {
                ps.setString(2, linkType);
                ps.setString(3, key);
                ps.setString(4, resourceTitle);
                int updated = ps.executeUpdate();
                if (updated == 0) {
                    SbLogger.postMessage("warning: not added: " + file + " " + li, "inmh");
                }
            } else {
                SbLogger.postMessage("Title is null: " + li + ", " + linkType + ", " + file);
            }
        }
        } finally {
            ps.close();
        }
    }

    /** return a title based on link type and key
     */
    private String getLinkResourceTitle(Connection conn, String type, String key) throws Exception {
        // Type names match exactly and case-sensitively; any other type returns null, and
        // addLinksFor then drops the item.
        if (type.equals("video")) {
            PreparedStatement st = conn.prepareStatement("select title from TW_VIDEOS where video_number = ?");
            try {
                st.setString(1, key);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    return rs.getString(1);
                }
            } finally {
                st.close();
            }
        } else if (type.equals("activity")) {
            return String.format("Math Game: %s", key);
        } else if (type.equals("workbook")) {
            // The book value is cut at the first "/" to get the textcode, and the section is cut
            // at the first ".", so "4.2" looks up section 4. The lookup returns null when BOOK_TOC
            // has no matching chapter and section pair.
            ProblemID pidLike = new ProblemID(key);
            String textCode = pidLike.getBook().split("/")[0];
            String chapter = pidLike.getChapter();
            String section = pidLike.getSection().split("\\.")[0];
            String title = GtBookTitleLookup.lookupTitle(conn, textCode, SbUtilities.getInt(chapter), SbUtilities
                    .getInt(section));
            return title;
        } else if (type.equals("cmextra")) {
            ProblemID pid = new ProblemID(key);
            return "Problem " + pid.getProblemNumber();
        }

        return null;
    }

    /**
     * Returns the text of the first TITLE tag the parser finds, or a message naming the file when
     * there is none; the file argument is used only in that message.
     */
    protected String getTitleContent(Parser htmlParser, String file) throws ParserException, IOException {
        NodeList list = htmlParser.extractAllNodesThatMatch(new NodeClassFilter(TitleTag.class));
        String title = null;

        if (list.size() == 0) {
            title = "No title found for '" + file + "'";
        } else {
            title = ((TitleTag) list.elementAt(0)).getTitle();
        }
        return title;
    }

    static Parser htmlParser = new Parser();
}
