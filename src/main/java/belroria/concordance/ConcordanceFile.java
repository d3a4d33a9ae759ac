/*
 * Reads a tab-separated concordance that maps problems in one source book to problems in one or
 * more destination books, and copies each source solution onto its matching destination problem
 * ID. process first scans leading meta lines for option flags, then reads a header row of book
 * textcodes, then hands each data line to processEntry. processEntry builds a ConcordanceEntry per
 * column and calls createNewSolutions, which pairs source and destination GUIDs by position.
 * Existence checks share one lazily prepared statement that process closes in its finally block.
 * Each accepted line is stored and passed to registered listeners.
 */
package belroria.concordance;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import sb.client.SbTesterFrameGeneric;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbStringList;
import sb.util.SbTestImpl;
import sb.util.SbUtilities;

public class ConcordanceFile implements SbTestImpl {

    /**
     * One book per header column: index 0 is the source book and each later index a destination,
     * matched to the same tab column of every entry line.
     */
    BookInfo[] _books;

    SolutionCopier _copier;

    /**
     * Holds one ConcordanceEntry[] per accepted line, with the source entry first and then each
     * non-empty destination column in order.
     */
    List _entries = new ArrayList();

    /**
     * Only when true does createNewSolutions call the copier; .debug=true leaves it false, so
     * mappings are logged but nothing is copied.
     */
    boolean _createSolutions;

    boolean ignoreEvens = false;

    boolean ignoreNotExist = false;

    boolean ignoreNoSource = false;

    boolean debugMode = false;

    public ConcordanceFile(File file) throws BelroRiaException, SbException {
        // Reads the whole file into lines and defers to the list constructor.
        this(new SbFile(file).getFileContents());
    }

    /**
     * Any failure is logged and rethrown as BelroRiaException, so a caller never receives a
     * half-processed object.
     */
    public ConcordanceFile(SbStringList contents) throws BelroRiaException {
        try {
            // The copier is created before any line is parsed, so a copier failure aborts
            // construction before anything is read.
            _copier = new SolutionCopier();
            process(contents);
        } catch (Exception e) {
            SbLogger.postMessage("Error processing concordance file",
                    "concordance", e);
            throw new BelroRiaException(e, "Error creating concordance file");
        }
    }

    public ConcordanceFile() {

    }

    public void process(SbStringList contents) throws BelroRiaException {

        SbLogger.postMessage("Processing Concordance file", "concordance");
        SbLogger.postMessage(contents.toString("\n"), "debug");

        // first process meta info
        try {
            // Counts the lines consumed so that logged line numbers match the file; logMessage
            // adds one for display.
            int linenumber = 0;
            contents.setHead();
            boolean endMeta = false;
            while (contents.isMore()) {
                // Empty lines are passed over without ending the meta block.
                if (contents.getCurrent().length() > 0) {
                    char c = contents.getCurrent().charAt(0);
                    switch (c) { // meta info
                    case '#':
                        break;
                    case ' ':
                        break;
                    // A dot line sets an option from its second '='-separated token, e.g.
                    // ".ignore_evens=true" sets ignoreEvens; unrecognised dot lines are ignored.
                    case '.':
                        String lineIn = contents.getCurrent();
                        if (lineIn.startsWith(".debug")) {
                            debugMode = SbUtilities.getBoolean(SbUtilities
                                    .getToken(lineIn, 2, "="));
                            break;
                        } else if (lineIn.startsWith(".ignore_evens")) {
                            ignoreEvens = SbUtilities.getBoolean(SbUtilities
                                    .getToken(lineIn, 2, "="));
                            break;
                        } else if (lineIn.startsWith(".ignore_notexist")) {
                            ignoreNotExist = SbUtilities.getBoolean(SbUtilities
                                    .getToken(lineIn, 2, "="));
                            break;
                        } else if (lineIn.startsWith(".ignore_nosource")) {
                            ignoreNoSource = SbUtilities.getBoolean(SbUtilities
                                    .getToken(lineIn, 2, "="));
                            break;
                        }
                        break;
                    // The first non-empty line starting with any other character ends the meta
                    // block; breaking out before getNext leaves it current, so it is read below as
                    // the header of book textcodes.
                    default:
                        endMeta = true;
                        break;
                    }

                    if (endMeta)
                        break;
                }

                linenumber++;
                contents.getNext();
            }

            // set this last because we do not want anything created if
            // initial processing comes
            // back with an exception
            //
            if (debugMode == true) {
                logMessage(0, "Log only mode (.debug=true)", null);
            } else {
                _createSolutions = true;
            }

            if (ignoreEvens == true)
                logMessage(0, "Evens will be ignored (.ignore_evens=true)",
                        null);

            if (ignoreNotExist == true)
                logMessage(0,
                        "Missing solutions will be ignored (.ignore_notexist=true)",
                        null);

            if (ignoreNoSource == true)
                logMessage(0,
                        "Entries with no source with be ignored (.ignore_nosource=true)",
                        null);

            // get book codes
            String line = SbUtilities.replaceSubString(contents.getCurrent(),
                    " ", "");
            String[] textcodes = line.split("\t");

            // A source and at least one destination book are required.
            if (textcodes.length < 2)
                throw new BelroRiaException("No textcodes found");

            _books = new BookInfo[textcodes.length];

            for (int i = 0; i < textcodes.length; i++) {
                String tc = textcodes[i];

                if (i == 0)
                    logMessage(linenumber, "Source textcode: " + tc, null);
                else
                    logMessage(linenumber, "Destination textcode: " + tc, null);

                _books[i] = BookInfoManager.getInstance().getBookInfo(tc);
            }

            // position to next line
            contents.moveNext();

            while (contents.isMore()) {
                linenumber++;
                // Every space is removed from a data line before parsing, so entries may be
                // written with spaces.
                line = SbUtilities.replaceSubString(contents.getNext(), " ", "");
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int c = -1;
                try {
                    c = 1;
                    processEntry(linenumber, line);
                } catch (BelroRiaException hme) {
                    // An entry error is logged with its line and the rest of the file is still
                    // processed; any other exception aborts process.
                    logMessage(linenumber, "Error: " + hme.getMessage(), line);
                }
            }

        } catch (BelroRiaException hme) {
            throw hme;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Reading concordance file");
        } finally {
            // Runs on success and on failure, so the existence-check statement and its connection
            // are released on every call.
            closeCheckStatement();
        }

        SbLogger.postMessage("Complete successfully", "concordance");
    }

    /**
     * Tab column 1 holds the source entry and column b+1 holds the entry for _books[b].
     */
    private void processEntry(int linenumber, String line)
            throws BelroRiaException {

        // if * ignore
        if (line.indexOf("*") > -1)
            return;

        List concordanceEntries = new ArrayList();

        // get source
        String entry = SbUtilities.getToken(line, 1, "\t");

        if (entry.length() == 0) {
            if (ignoreNoSource)
                return;
            else
                throw new BelroRiaException("no source entry");
        }

        // make the source
        //
        ConcordanceEntry centrySource = processEntryBook(null, _books[0], entry);

        // A source that resolves to no GUIDs fails the line.
        if (centrySource.getGUIDs().length == 0)
            throw new BelroRiaException(
                    "No solutions identified by entry --> " + entry);

        concordanceEntries.add(centrySource);

        for (int b = 1; b < _books.length; b++) {
            logMessage(linenumber, "Create new solutions for book '"
                    + _books[b].getTextCode() + "'\n\n", line);

            // An empty or missing column makes processEntryBook return null, so that book is
            // skipped for this line.
            String bookEntry = SbUtilities.getToken(line, b + 1, "\t");

            ConcordanceEntry centry = processEntryBook(centrySource, _books[b],
                    bookEntry);

            if (centry != null) {
                concordanceEntries.add(centry);

                // Copying happens only for destinations that resolve GUIDs.
                if (centry.getGUIDs().length > 0)
                    createNewSolutions(linenumber, centrySource, centry);
            }
        }

        // The stored list and the listeners each receive their own array.
        _entries.add((ConcordanceEntry[]) concordanceEntries
                .toArray(new ConcordanceEntry[concordanceEntries.size()]));

        fireEntryCompleted((ConcordanceEntry[]) concordanceEntries
                .toArray(new ConcordanceEntry[concordanceEntries.size()]));
    }

    public void addListener(ConcordanceEntryListener listener) {
        _listeners.add(listener);
    }

    interface ConcordanceEntryListener {
        public void entryProcessed(ConcordanceEntry[] entry);
    }

    List _listeners = new ArrayList();

    PreparedStatement _pStatCheck;

    /**
     * Listeners run synchronously in registration order after each accepted line; a runtime
     * exception from one leaves processEntry and aborts process.
     */
    protected void fireEntryCompleted(ConcordanceEntry[] entries) {
        for (int i = 0; i < _listeners.size(); i++) {
            ((ConcordanceEntryListener) _listeners.get(i))
                    .entryProcessed(entries);
        }
    }

    public List getEntries() {
        return _entries;
    }

    /**
     * @param source
     *            This contains the solutions we are copying/presenting
     * 
     * @param dest
     *            This contains the destination textcodes and chapter/section
     *            info.
     * 
     * 
     * @throws BelroRiaException
     */
    private void createNewSolutions(int linenumber, ConcordanceEntry source,
            ConcordanceEntry dest) throws BelroRiaException {
        // GUIDs are paired by position, so source index i is copied to destination index i; three
        // source GUIDs against two destination GUIDs fail the whole line.
        if (source.getGUIDs().length != dest.getGUIDs().length)
            throw new BelroRiaException(
                    "source and destination number of problems must match");

        String[] destGuids = dest.getGUIDs();
        String[] srcGuids = source.getGUIDs();

        for (int i = 0; i < destGuids.length; i++) {
            String dg = destGuids[i];
            String sg = srcGuids[i];

            String exist = "";

            // Evenness is judged on the source ID, and the destination slot is skipped with it.
            if (ignoreEvens && isEven(sg)) {
                continue;
            }

            // A missing source is either skipped silently or logged with a marker; a non-empty
            // marker then blocks the copy below.
            if (checkExists(sg) == false) {
                if (ignoreNotExist == true)
                    continue;

                exist = " !!! source does not exist !!!";
            }

            logMessage(linenumber, "'" + dg + "' << '" + sg + "'" + "  "
                    + exist, null);

            if (_createSolutions && exist.length() == 0) {
                try {
                    // A failed copy is logged and the remaining pairs still proceed.
                    _copier.copySolution(sg, dg);
                } catch (BelroRiaException e) {
                    logMessage(linenumber, e.getMessage(), null);
                }

            }
        }
    }

    private boolean isEven(String guid) {
        ProblemID pid = new ProblemID(guid);
        return pid.isProblemNumberEven();
    }

    /**
     * Looks up the problem index in SOLUTIONS. The statement is prepared on first use and reused
     * for later checks until closeCheckStatement runs. Any error is logged and reported as not
     * existing.
     */
    private boolean checkExists(String guid) {
        try {
            if (_pStatCheck == null) {
                String sql = "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE PROBLEMINDEX = ?";
                _pStatCheck = BelroRiaProperties.getInstance()
                        .getDataSourceObject().getConnection()
                        .prepareStatement(sql);
            }
            _pStatCheck.setString(1, guid);

            ResultSet rs = _pStatCheck.executeQuery();

            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } catch (Exception e) {
            SbLogger.postMessage("Error", "Error checking", e);
            return false;
        }
    }

    /**
     * Closes the statement and then the connection it came from, and clears the field so the next
     * check prepares afresh; errors while closing are only logged.
     */
    private void closeCheckStatement() {
        if (_pStatCheck == null)
            return;
        try {
            Connection conn = _pStatCheck.getConnection();
            try {
                _pStatCheck.close();
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            SbLogger.postMessage("Error", "Error closing", e);
        } finally {
            _pStatCheck = null;
        }
    }

    /**
     * Turns "page,chap.sect[.set],numbers" into a ConcordanceEntry. For example, "45,3.2,7-12"
     * gives page "45", chapter "3", section "2", no set and numbers "7-12". With four or more dot
     * parts the set is left null.
     */
    private ConcordanceEntry processEntryBook(ConcordanceEntry source,
            BookInfo book, String bookEntry) throws BelroRiaException {

        if (bookEntry == null || bookEntry.length() == 0)
            return null;

        // Exactly three comma-separated parts are required.
        String[] parts = bookEntry.split(",");
        if (parts.length != 3) {
            throw new BelroRiaException(
                    "invalid entry (must be in the form (page,chap.sect,probnum-probnum) --> "
                            + bookEntry);
        }

        String page = parts[0].trim();
        String[] cs = parts[1].trim().split("\\.");
        if (cs.length < 2)
            throw new BelroRiaException("chapter and section not found -->"
                    + bookEntry);

        String chapter = cs[0];
        String section = cs[1];
        String problemSet = null;
        if (cs.length == 3)
            problemSet = cs[2];

        String problemNumbers = parts[2].trim();

        ConcordanceEntry conEntry = new ConcordanceEntry(source, book, chapter,
                section, problemSet, problemNumbers, page);

        return conEntry;
    }

    /**
     * Shows linenumber plus one as the line and appends the entry after an arrow when one is
     * given.
     */
    private void logMessage(int linenumber, String text, String entry) {

        if (entry == null)
            entry = "";
        else
            entry = "  --> " + entry;

        SbLogger.postMessage("(line " + (linenumber + 1) + ") " + text + entry,
                "concordance");
    }

    /**
     * Ignores testArgs and runs process on a list built here.
     */
    public void doTest(Object context, String testArgs) throws SbException {
        SbStringList sbl = new SbStringList();
        sbl.addElements("", "");
        process(sbl);
    }

    /**
     * Opens a tester frame on an empty instance and routes logging to a listener for the
     * "concordance" category.
     */
    public static void main(String args[]) {
        try {
            new SbTesterFrameGeneric(new ConcordanceFile());

            SbLogger.getInstance().removeAllListeners();
            SbLogger.addLogListener(new SbLoggerListenerImpl(
                    "concordance"));

        } catch (Exception e) {
            SbLogger.postMessage("testing", "testing", e);
        }
    }
}
