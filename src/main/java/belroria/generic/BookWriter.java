/*
 * Turns generic textbooks into static HTML by requesting each page from a JSP server and saving
 * the response to a file. writeIndex finds the active GT_CONFIG entries whose name starts with the
 * book name and builds four page URLs per book from the configured templates. It then writes one
 * directory per entry, holding a lesson page per chapter, a page per section, an index page and a
 * table-of-contents popup. createStaticContent does each fetch-and-save through getFromWebServer,
 * optionally rewriting paths for the output depth. main reads command-line options and runs the
 * whole export.
 */
package belroria.generic;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerEvent;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** Utility class used to generate a static usable book.
 *
 */
public class BookWriter {

    /**
     * Each of the four URL fields is a path containing the $BOOK marker; writeIndex replaces the
     * marker with the book's template name and puts _server in front.
     */
    String _bookTocPopupURL;
    String _bookURL;
    String _sessionURL;
    String _chapLessonURL;
    /**
     * Depth passed to BelroRiaUtilities.setRelativeDepth; writeIndex applies it only to the
     * chapter lesson pages, and a null or empty value turns the rewriting off.
     */
    String _relative;
    String _bookName;
    String _server;

    Logger _logger = Logger.getLogger(BookWriter.class);

    String _output;

    String _gt_home;

    /** Initialize the BookWriter for the given textbook
     * 
     * @param bookName -- textcode name of book (ex: 'alg1_sect_trig')
     * @param server -- server that outputs generic books into html
     * @param output -- directory that is the TOP directory of the static html
     */
    public BookWriter(String bookName, String server, String output) {
        // Defaults are the book page, the popup, the chapter lesson (gt_level_0) and the section
        // (gt_level_1) templates, with no relative depth.
        this(bookName, server, output,
                "/gt/templates/$BOOK/gt_book.jsp", 
                "/gt/templates/$BOOK/gt_book_popup.jsp", 
                "/gt/templates/$BOOK/gt_level_0.jsp", 
                "/gt/templates/$BOOK/gt_level_1.jsp", 
                null);
    }

    /** Initialize the BookWriter
     * 
     * @param bookName  -- textcode db name (ex: 'alg1_sect_trig')
     * @param server    -- jsp server 
     * @param output    -- output directory
     * @param bookURL   -- partial url (real one has $BOOK replaced with the template name)
     * @param bookTocPopupURL -- partial url  (real one has $BOOK replaced with the template name)
     * @param chapLessonURL  -- (ibid)
     * @param sessionURL -- (ibid)
     * @param relative -- depth where things will be running
     */
    public BookWriter(String bookName, String server, String output, String bookURL, String bookTocPopupURL,
            String chapLessonURL, String sessionURL, String relative) {
        this._bookName = bookName;
        this._server = server;
        this._output = output;
        this._bookTocPopupURL = bookTocPopupURL;
        this._bookURL = bookURL;
        this._chapLessonURL = chapLessonURL;
        this._sessionURL = sessionURL;
        this._relative = relative;
    }

    /** Write static html for generic book.
     * 
     *
     */
    public void writeIndex() {

        Connection connection = null;
        try {
            _logger.info("Output directory: " + _output);

            connection = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();

            String sql = "SELECT t.TEXTCODE, " + "t.LEVEL, " + "t.PARENT, " + "t.TITLE_NUMBER, "
                    + "g.TITLE, g.NAME, g.TEMPLATE " + "FROM BOOK_TOC t, " + "GT_CONFIG g " + "WHERE LEVEL = 1 "
                    + "AND g.textcode = t.textcode " + "AND g.name like ?" + " AND g.is_active = 1" + " ORDER BY t.TEXTCODE";

            PreparedStatement psBooks = connection.prepareStatement(sql);
            // The trailing % makes LIKE a prefix match, so a book name such as alg1 also picks up
            // every active configuration whose name begins with alg1.
            psBooks.setString(1, this._bookName + "%");
            SbRecordSet rsBooks = new SbRecordSetFromResultSet(psBooks.executeQuery(), "books");
            for (int b = 0; b < rsBooks.getTotalRowCount(); b++) {
                SbRecordSetRow row = rsBooks.getRow(b);

                String gtName = row.getString("name");
                String textCode = row.getString("TEXTCODE");
                String bookTitle = row.getString("title");

                String template = row.getString("template");
                // A blank TEMPLATE column falls back to generic, so with the default book URL and
                // a server value S the page URL becomes S/gt/templates/generic/gt_book.jsp.
                if(template == null || template.length() == 0) {
                    template = "generic";
                }
                String book_url = this._server + SbUtilities.replaceSubString(this._bookURL, "$BOOK", template);
                String bookTocPopup_url = this._server + SbUtilities.replaceSubString(this._bookTocPopupURL, "$BOOK", template);
                String section_url = this._server + SbUtilities.replaceSubString(this._sessionURL, "$BOOK", template);
                String chapter_lesson_url = this._server + SbUtilities.replaceSubString(this._chapLessonURL, "$BOOK", template);

    
                String output = this._output;
                // One directory per GT_CONFIG name under the output root; mkdirs creates any
                // missing parents and leaves an existing directory as it is.
                File file = new File(output + "/" + gtName);
                file.mkdirs();

                // Each level-3 row is a section paired with its parent chapter's number, ordered
                // so that the sections of one chapter come together.
                sql = "SELECT DISTINCT B2.TITLE_NUMBER AS CHAPTER," + "B1.TITLE_NUMBER AS SECTION "
                        + "FROM   BOOK_TOC B1, BOOK_TOC B2 " + "WHERE  B1.TEXTCODE =  ?"
                        + " AND    B1.LEVEL = 3" + " AND    B2.ID = B1.PARENT"
                        + " ORDER BY B1.PARENT, B1.TITLE_NUMBER";

                PreparedStatement st = connection.prepareStatement(sql);
                st.setString(1, textCode);
                ResultSet rs = st.executeQuery();

                // Holds the chapter numbers already written; add returns false for a repeat, so
                // each chapter's lesson page is fetched only once. For example, rows (3,1) and
                // (3,2) write chapter_3_lesson.html once, then section_3_1.html and
                // section_3_2.html.
                Set set = new HashSet();
                while (rs.next()) {
                    String chapTitle = rs.getString("CHAPTER");
                    String lessonURL;

                    if (set.add(chapTitle)) {
                        lessonURL = chapter_lesson_url + "?book=" + textCode + "&chapter=" + chapTitle;
                        createStaticContent(lessonURL, file.getCanonicalPath() + "/chapter_" + chapTitle + "_lesson.html", this._relative);
                    }

                    String secTitle = rs.getString("SECTION");

                    // Section pages also carry the GT name and the URL-encoded book title, and
                    // they are written without relative-depth rewriting.
                    lessonURL = section_url + "?name=" + gtName + "&book=" + textCode + "&chapter=" + chapTitle
                            + "&section=" + secTitle + "&title=" + URLEncoder.encode(bookTitle);

                    String sectionFile = file.getCanonicalPath() + "/section_" + chapTitle + "_" + secTitle + ".html";
                    createStaticContent(lessonURL, sectionFile);

                }
                rs.close();
                st.close();
                // The index and popup pages go into the same book directory, after all of its
                // chapter and section pages.
                output = file.getCanonicalPath();          
                createStaticContent(book_url + "?book=" + textCode + "&title=" + URLEncoder.encode(bookTitle),
                        output + "/index.html");

                createStaticContent(bookTocPopup_url + "?book=" + textCode + "&title=" + URLEncoder.encode(bookTitle),
                        output + "/index_toc_popup.html");

            }
            _logger.info("Book Writer complete");

        } catch (Exception e) {
            // Any exception stops the export at that point; pages already written stay on disk,
            // and the error is logged rather than thrown.
            SbLogger.postMessage("Error writing generic textbook", "error", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    _logger.warn("Error closing connection", e);
                }
            }
        }

    }

    /** Capture the remote contents of the URL (which are most likely a JSP) and write them into fileName.
     * 
     * @param url
     * @param fileName
     * @throws Exception
     */
    public static void createStaticContent(String url, String fileName) throws Exception {
        createStaticContent(url, fileName, null);
    }
    /**
     * Fetches url, rewrites paths for the given depth when one is set, and writes the result to
     * fileName through SbFile; exceptions from writing propagate to the caller.
     */
    public static void createStaticContent(String url, String fileName, String relative) throws Exception {
        
        LoggerFactory.getLogger(BookWriter.class).info("Writing static content: "+fileName+" from URL: "+url,"");
        
        SbFile sbFile = new SbFile(fileName);

        LoggerFactory.getLogger(BookWriter.class).debug("Retrieving:  "+url);
        
        String html = getFromWebServer(url);
        LoggerFactory.getLogger(BookWriter.class).debug("complete");
        
        // adjust paths in the content relative to where the file is written
        if(relative != null && relative.length() > 0) {
            html = BelroRiaUtilities.setRelativeDepth(html,relative);
        }
        
        
        sbFile.setFileContents(html);
        sbFile.writeFileOut();
    }

    /** Get content of url
     * 
     * @param url
     * @return
     */
    static public String getFromWebServer(final String url) {
        Logger logger = Logger.getLogger(BookWriter.class);
        try {

            HttpClient client = new HttpClient();
            GetMethod getMethod = new GetMethod(url);

            try {
                // executeMethod returns the HTTP status; any status other than -1, error statuses
                // included, yields the response body as the page text.
                int result = client.executeMethod(getMethod);

                if (result == -1) {
                    return null;
                } else {
                    return getMethod.getResponseBodyAsString();
                }
            } finally {
                // Runs on every path, including the returns above, so the connection is always
                // handed back to HttpClient.
                getMethod.releaseConnection();
            }

        } catch (Exception e) {
            // Network and other failures are only logged here, and the caller receives null.
            logger.warn("Error getting web contents", e);
        }

        return null;
    }

    /** Stand-alone to generate book
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            BelroRiaProperties.getInstance();

            // Echoes every SbLogger message to standard output, so progress is visible when the
            // tool is run from the command line.
            SbLogger.addLogListener(new SbLoggerListenerImpl(null) {
                public void handleMessageEvent(SbLoggerEvent event) {
                    System.out.println(event.getMessage());
                }
            });

            // Options are looked up by flag after this call; -textcode, -gt_server and -output map
            // to the constructor arguments.
            SbUtilities.addOptions(args);

            String relative = SbUtilities.getOption(null, "-relative");

            String textCode = SbUtilities.getOption(null, "-textcode");
            String gt_server = SbUtilities.getOption(null, "-gt_server");

            SbUtilities.getOption(null, "-gt_home");

            String output = SbUtilities.getOption(null, "-output");

            BookWriter bw = null;
            bw = new BookWriter(textCode, gt_server, output);
            // Set after construction because the three-argument constructor leaves the relative
            // depth null.
            bw._relative = relative;
            bw.writeIndex();

        } catch (Exception e) {
            SbLogger.postMessage("Error writing generic textbook", "error", e);
        }
    }
}
