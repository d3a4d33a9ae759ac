/*
 * Holds two separate tools over Thinkwell video data. processHTML runs an htmlparser visitor over
 * index HTML in which b tags carry dotted section headers, a tags carry video links and disk tags
 * carry disk locations. It prints tab-separated header and video lines to standard output and
 * returns the input HTML re-serialized. parseHmFile reads the hm_videos table and rebuilds it as a
 * four-level tree of HInfo nodes (subject, two header levels, video). It inserts a TW_TOC row for
 * each new header node and a TW_VIDEOS row for each new video, through two static prepared
 * statements it opens and closes around the helper calls.
 */
package belroria.thinkwell;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.PrototypicalNodeFactory;
import org.htmlparser.Tag;
import org.htmlparser.visitors.NodeVisitor;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbFile;
import sb.util.SbUtilities;

/**
 * Parse the Thinkwell index HTML and build the video table of contents
 * 
 * 
 */
public class ThinkwellParser {

    String _html;
    Parser _parser;
    /**
     * Title-to-id map loaded by the constructor from the index text file.
     */
    Map<String, String> _mapA = new HashMap<String, String>();
    /**
     * First tag visited in the current processHTML run; used afterwards to climb to the document
     * root.
     */
    Node root;
    /**
     * Shared by parseHmFile and the add*Record helpers, and prepared only inside parseHmFile, so
     * the helpers can run only from within it.
     */
    static PreparedStatement psVideo;
    static PreparedStatement psToc;

    public ThinkwellParser() throws Exception {
        super();

        _parser = new Parser();
        _parser.setFeedback(Parser.STDOUT);

        // Registers BoldTag and DiskTag with the node factory so the parser builds those elements
        // from these classes.
        PrototypicalNodeFactory factory = new PrototypicalNodeFactory();
        factory.registerTag(new BoldTag());
        factory.registerTag(new DiskTag());
        _parser.setNodeFactory(factory);

        String[] s = new SbFile(new File("/dev/local/belroria2/web/partners/thinkwell/tw_index.txt")).getFileContents()
                .getArray();
        for (int i = 0; i < s.length; i++) {
            // Each line is pipe-delimited, with the id in token 1 and the title in token 3; a
            // later line with the same trimmed title overwrites the earlier id.
            String id = SbUtilities.getToken(s[i], 1, "|");
            String title = SbUtilities.getToken(s[i], 3, "|").trim();
            _mapA.put(title, id);
        }
    }

    /**
     * Walk the index HTML, printing the header and video entries.
     * 
     * @param html
     * @throws BelroRiaException
     */
    public String processHTML(String html) throws BelroRiaException {

        /*
         * to continue down tree we still need some text..this is simple and should not throw parser off
         */
        String head = "<span class='pp'>";
        String tail = "</span>";
        // The wrapper is removed after serialization by cutting exactly head.length() and
        // tail.length() characters, so these strings and that trim must stay in step.
        html = head + html + tail;

        try {
            _parser.setInputHTML(html);
            NodeVisitor visitor = new NodeVisitor() {

                // Line built from the most recent link, printed when the next disk tag arrives.
                String _videoInfo = "";

                // Parent keys saved one per level as the level rises. A drop in level takes back
                // the most recently saved ones, one per level dropped.
                Queue<Integer> keyQ = new LinkedList<Integer>();
                int _lastLevel = 0;
                // One counter shared by headers and links, so every header and video gets a
                // distinct number; videos print it as 10000 + _keys.
                int _keys = 0;
                // After each header is handled this holds that header's key, which links use as
                // their parent.
                int _parentKey;
                // Parent of the previous header, reused when the next header is at the same level.
                int _lastKey = 0;

                public void visitTag(Tag tag) {

                    if (root == null) {
                        root = tag;
                    }

                    String name = tag.getTagName();
                    if (name.equalsIgnoreCase("A")) {
                        String href = tag.getAttribute("href");
                        if (href != null) {
                            // URL-decodes the href and keeps token 1 of it split on "?".
                            href = SbUtilities.getToken(java.net.URLDecoder.decode(href), 1, "?");
                            String txt = tag.getChildren().asString();
                            _keys++;
                            _videoInfo = "3\t" + _parentKey + "\t" + (10000 + _keys) + "\t" + href + "|" + txt;
                        }

                    } else if (name.equalsIgnoreCase("b") && tag.getChildren() != null) {

                        _keys++;
                        String header = tag.getChildren().asString();

                        // The first space-delimited token is the dotted number: "2.1.1 Slopes"
                        // gives hl "2.1.1", level 3 and header "Slopes".
                        String hl = SbUtilities.getToken(header, 1, " ");
                        int level = hl.split("\\.").length; // ex: get 2.1.1 ->
                                                            // 3
                        header = header.substring(hl.length()).trim();

                        // Parent rule: deeper level saves the enclosing parents, shallower level
                        // takes them back from the end of the queue, same level reuses the parent
                        // of the previous header.
                        if (level > _lastLevel) {

                            // A jump of more than one level also saves the current parent once per
                            // skipped level, so going from level 1 to 3 saves two entries.
                            keyQ.add(_lastKey);
                            for (int l = _lastLevel + 1; l < level; l++) {
                                keyQ.add(_parentKey);
                            }

                        } else if (level < _lastLevel) {

                            for (int l = level; l < _lastLevel; l++) {
                                // Pops one saved key per level dropped, and the last one popped
                                // becomes the parent. Trace with headers 1, 1.1, 1.2, 2 (keys 1 to
                                // 4): 1.1 saves 0 and gets parent 1, 1.2 reuses 1, and 2 pops the
                                // 0 saved at level 2 and gets parent 0.
                                _parentKey = ((LinkedList<Integer>) keyQ).removeLast();
                            }

                        } else {
                            _parentKey = _lastKey;
                        }

                        _lastLevel = level;
                        // Remembers this header's parent for a following same-level header.
                        _lastKey = _parentKey;

                        // Prints level, parent key, own key and title, separated by tabs.
                        System.out.println(level + "\t" + _parentKey + "\t" + _keys + "\t" + header);

                        // Set only after printing, so following links and deeper headers see this
                        // header as their parent.
                        _parentKey = _keys;

                    } else if (name.equalsIgnoreCase("disk")) {
                        String di = tag.getChildren().asString();
                        System.out.println(_videoInfo + "|" + di);
                        // Cleared after printing so the same link line is not printed again with
                        // the next disk.
                        _videoInfo = null;
                    }

                }

            };

            // Reset so the root from an earlier call is not reused.
            root = null;

            _parser.visitAllNodesWith(visitor);

            // root is null when the input yields no tags, so this call fails and surfaces as a
            // BelroRiaException.
            html = getDocumentNode(root).toHtml().substring(0);
            // Drops the wrapper added at the start and trims the result.
            html = html.substring(head.length(), (html.length() - tail.length())).trim();

            return html;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error creating new HTML Parser");
        }

    }

    private void print(org.w3c.dom.Node node, String indent, StringBuffer sb) {

        sb.append(indent + node.toString());

        for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

            print(child, indent + " ", sb);
        }
    }

    /**
     * Follows getParent() until it returns null; nl must not be null.
     */
    private Node getDocumentNode(Node nl) {
        Node parent = nl;

        while (parent.getParent() != null)
            parent = parent.getParent();
        return parent;
    }

    /**
     * Runs only the database import, then exits the JVM.
     */
    public static void main(String[] args) {

        parseHmFile();

        System.exit(0);
    }

    /**
     * Tree node for parseHmFile. id is the TW_TOC or TW_VIDEOS key, and level runs from 1 to 4.
     * children is keyed by title, so a repeated title finds the existing node.
     */
    static class HInfo {
        public int id;
        public String title;
        public HInfo parent;
        public int level;

        public HInfo(int id, String title, HInfo parent, int level) {
            super();
            this.id = id;
            this.title = title;
            this.parent = parent;
            this.level = level;
        }

        public Map<String, HInfo> children = new HashMap<String, HInfo>();

        public String toString() {
            return id + ", " + title;
        }

    }
    /**
     * Matches rows by title at each level, so a title already seen under the same parent reuses
     * its node and inserts nothing. Each new header takes the next hKey and each new video the
     * next vKey. For example, two rows with the same subject, l1 and l2 but different l3 insert
     * three TOC rows and two video rows.
     */
    public static void parseHmFile() {
        Connection conn = null;
        try {

            // Starting keys; they increase in the order rows are read, which is ordered by
            // subject.
            int vKey = 1907;
            int hKey = 721;

            String sql = "select * from hm_videos order by subject";
            SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                    .createRecordSet("", sql);

            conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();

            sql = "insert into TW_VIDEOS(vkey, parent_id, set_number, video_number, title)values(?, ?,?,?,?)";
            conn.prepareStatement(sql).close();
            conn.createStatement().close();

            sql = "insert into TW_VIDEOS(vkey, parent_id, set_number, video_number, title)values(?, ?,?,?,?)";
            // Assigned to the static fields the helpers use, and closed in the finally block
            // below.
            psVideo = conn.prepareStatement(sql);

            sql = "insert into TW_TOC(id, level, subject, parent_id, title, hm_subject) values(?,?,?,?,?,?)";
            psToc = conn.prepareStatement(sql);

            Map<String, HInfo> dataL1 = new HashMap<String, HInfo>();

            int t = rs.getTotalRowCount();
            for (int i = 0; i < t; i++) {
                SbRecordSetRow row = rs.getRow(i);

                int videoNumber = SbUtilities.getInt(row.getColumnValue("v"));
                System.out.println(videoNumber);

                String level1 = row.getString("subject").trim();
                String level2 = row.getString("l1").trim();

                String level3 = row.getString("l2").trim();

                String title = row.getString("l3").trim();

                // Skips only rows with a blank subject; blank l1, l2 or l3 values still become
                // nodes with an empty title.
                if (level1.length() == 0)
                    continue;

                HInfo h1Info = dataL1.get(level1);
                if (h1Info == null) {
                    h1Info = new HInfo(hKey++, level1, null, 1);
                    dataL1.put(h1Info.title, h1Info);
                    addTocRecord(h1Info);
                }

                HInfo h2Info = h1Info.children.get(level2);
                if (h2Info == null) {
                    h2Info = new HInfo(hKey++, level2, h1Info, 2);
                    h1Info.children.put(h2Info.title, h2Info);
                    addTocRecord(h2Info);
                }

                HInfo h3Info = h2Info.children.get(level3);
                if (h3Info == null) {
                    h3Info = new HInfo(hKey++, level3, h2Info, 3);
                    h2Info.children.put(h3Info.title, h3Info);
                    addTocRecord(h3Info);
                }

                HInfo hvInfo = h3Info.children.get(title);
                if (hvInfo == null) {
                    // Videos use the separate vKey sequence; a repeated title under the same
                    // level-3 node keeps the first row's video number.
                    hvInfo = new HInfo(vKey++, title, h3Info, 4);
                    h3Info.children.put(hvInfo.title, hvInfo);
                    addVideoRecord(hvInfo, videoNumber);
                }

                System.out.println(hvInfo);

            } // for i

            System.out.println("Index Written");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing one resource still lets the others
            // close.
            try {
                if (psVideo != null)
                    psVideo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (psToc != null)
                    psToc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void addTocRecord(HInfo tocRec) throws Exception {
        // id, level, subject, parent_id, title, hm_subject
        try {
            // Level-1 nodes have no parent and are stored with parent_id 0.
            int parentId = (tocRec.parent != null) ? tocRec.parent.id : 0;
            // The top-level title fills both the subject and hm_subject columns.
            String subject = findSubject(tocRec);
            psToc.setInt(1, tocRec.id);
            psToc.setInt(2, tocRec.level);
            psToc.setString(3, subject);
            psToc.setInt(4, parentId);
            psToc.setString(5, tocRec.title);
            psToc.setString(6, subject);
            int rows = psToc.executeUpdate();
            // Any count other than one raises an exception, which ends parseHmFile through its
            // catch.
            if (rows != 1) {
                throw new Exception("ERROR");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Climbs parent links until it reaches the level-1 node.
     */
    private static String findSubject(HInfo hi) {
        while (hi.level > 1)
            hi = hi.parent;
        return hi.title;
    }

    private static void addVideoRecord(HInfo tocRec, int videoNumber) throws Exception {
        try {
            // Video nodes are always created with a level-3 parent, so parent is set here.
            int parentId = tocRec.parent.id;
            // vkey, parent_id, set_number, video_number, title
            psVideo.setInt(1, tocRec.id);
            psVideo.setInt(2, parentId);
            // The same number fills both set_number and video_number.
            psVideo.setInt(3, videoNumber);
            psVideo.setInt(4, videoNumber);
            psVideo.setString(5, tocRec.title);
            int rows = psVideo.executeUpdate();
            if (rows != 1) {
                throw new Exception("ERROR");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Write out a video index from the html
     */
    public static void main2(String[] args) {
        // Prints the header and video lines for one index page and discards the returned HTML.
        try {
            String html = new SbFile(new File(
                    "/dev/local/belroria2/web/partners/thinkwell/TW_index/intermediateAlgebra.htm")).getFileContents()
                    .toString();

            ThinkwellParser parser = new ThinkwellParser();
            parser.processHTML(html);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
