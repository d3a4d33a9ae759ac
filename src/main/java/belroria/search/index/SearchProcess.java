/*
 * Rebuilds the search indexes from the command line and maps index names to their writers. main
 * reads -index, defaulting to "all", which expands to five names in a fixed order. It then writes
 * each index with a fresh writer, stopping at the first unknown name or failure. The process exits
 * with 0 on success and 1 on any exception. The factory methods wrap a Search built from the html
 * extensions.
 */
package belroria.search.index;

import belroria.search.HMBookIndexWriterImpl;
import belroria.search.HMIndexWriter;
import belroria.search.HMInmhIndexWriterImpl;
import belroria.search.HMPagesIndexWriterImpl;
import belroria.search.HMSolutionIndexWriterImpl;
import belroria.search.HMVideoIndexWriterImpl;

import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbUtilities;

/**
 * An index run, holding the Search that picks its files. main rebuilds the search indexes:
 * -index=inmh|pages|video|solutions|book (default: all five).
 */
public class SearchProcess {
    /** the help pages and web pages are html files */
    static final String[] PAGE_EXTENSIONS = {".html", ".htm"};

    private Search search;

    public SearchProcess(Search search) {
        this.search = search;
    }

    /** help pages under belroria_help */
    public static SearchProcess getDefaultINMHSearch() {
        // This method and getDefaultPagesSearch build separate instances over the same extension
        // list.
        return new SearchProcess(new Search(PAGE_EXTENSIONS));
    }

    /** pages of the web site */
    public static SearchProcess getDefaultPagesSearch() {
        return new SearchProcess(new Search(PAGE_EXTENSIONS));
    }

    public Search getSearch() {
        return search;
    }

    /** the writer of the named index, or null for an unknown name */
    public static HMIndexWriter getIndexWriter(String indexName) {
        // Matching is exact and case sensitive, so "Book" gives null; a null name throws
        // NullPointerException.
        if (indexName.equals("inmh")) {
            return new HMInmhIndexWriterImpl();
        } else if (indexName.equals("pages")) {
            return new HMPagesIndexWriterImpl();
        } else if (indexName.equals("video")) {
            return new HMVideoIndexWriterImpl();
        } else if (indexName.equals("solutions")) {
            return new HMSolutionIndexWriterImpl();
        } else if (indexName.equals("book")) {
            return new HMBookIndexWriterImpl();
        }
        return null;
    }

    public static void main(String[] args) {
        int status = 0;
        try {
            SbUtilities.addOptions(args);
            // The listener is added before any writer runs, so their SbLogger messages, such as
            // "Writing index for Books", are output.
            SbLogger.addLogListener(new SbLoggerListenerImpl(null));
            String index = SbUtilities.getOption("all", "-index");
            // "-index=book" gives {"book"}; with no option all five are rebuilt in this order.
            String[] names = index.equals("all") ? new String[] {"inmh", "pages", "video", "solutions", "book"}
                    : new String[] {index};
            for (String name : names) {
                HMIndexWriter writer = getIndexWriter(name);
                if (writer == null) {
                    // This aborts the run, but indexes already written earlier in the loop stay
                    // rebuilt.
                    throw new Exception("Unknown index: " + name);
                }
                writer.writeIndex();
                System.out.println("Index written: " + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        // Exits explicitly so the status reaches the shell; "-index=foo" prints the stack trace
        // and exits with 1.
        System.exit(status);
    }
}
