package belroria.inmh;

import java.util.ArrayList;
import java.util.List;

/**
 * The solutions a help reference applies to, parsed from its range string.
 *
 * <p>A range is a comma separated list of fields, in the order of a problem id:
 * <pre>  book[,chapters[,sections[,problem set[,problem numbers]]]]</pre>
 * e.g. "brown97,Solving Equations" or "brown97,2,2.1;2.2,,1-10;15". A field that is missing, empty
 * or "*" sets no filter (its getter returns null). Chapters, sections and problem numbers may hold
 * several values separated by ';', and a problem number entry "a-b" stands for the numbers a to b.
 * The problem set is used as a SQL LIKE pattern.
 */
public class SolutionRange {
    String book;
    String[] chapters;
    String[] sections;
    String problemSet;
    String[] problemNumbers;

    public SolutionRange(String range) throws INeedMoreHelpException {
        String[] fields = range == null ? new String[0] : range.split(",", -1);
        book = field(fields, 0);
        if (book == null) {
            throw new INeedMoreHelpException("No book in range: '" + range + "'");
        }
        chapters = list(field(fields, 1));
        sections = list(field(fields, 2));
        problemSet = field(fields, 3);
        problemNumbers = numbers(list(field(fields, 4)));
    }

    private static String field(String[] fields, int i) {
        if (i >= fields.length) {
            return null;
        }
        String f = fields[i].trim();
        return (f.length() == 0 || f.equals("*")) ? null : f;
    }

    private static String[] list(String f) {
        if (f == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (String v : f.split(";")) {
            if (v.trim().length() > 0) {
                values.add(v.trim());
            }
        }
        return values.size() == 0 ? null : values.toArray(new String[values.size()]);
    }

    /** Expands every "a-b" entry into the numbers a to b. */
    private static String[] numbers(String[] pns) throws INeedMoreHelpException {
        if (pns == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (String pn : pns) {
            int dash = pn.indexOf('-', 1);
            if (dash < 0) {
                values.add(pn);
                continue;
            }
            try {
                int from = Integer.parseInt(pn.substring(0, dash).trim());
                int to = Integer.parseInt(pn.substring(dash + 1).trim());
                for (int n = from; n <= to; n++) {
                    values.add(Integer.toString(n));
                }
            } catch (NumberFormatException e) {
                throw new INeedMoreHelpException("Bad problem number range: '" + pn + "'");
            }
        }
        return values.toArray(new String[values.size()]);
    }

    public String getBook() {
        return book;
    }

    public String[] getChapters() {
        return chapters;
    }

    public String[] getSections() {
        return sections;
    }

    public String getProblemSet() {
        return problemSet;
    }

    public String[] getProblemNmbers() {
        return problemNumbers;
    }
}
