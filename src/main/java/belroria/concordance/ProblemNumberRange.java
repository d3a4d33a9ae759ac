/*
 * Turns the problem-number part of a concordance entry into start and end ProblemNumbers, and
 * expands them into labels for the individual problems. With no source entry, missing sub-problems
 * are filled in from the SOLUTIONS table. Otherwise a range can borrow the sub-problems of the
 * source range at the same position and renumber them. getRangeValues must run on the source range
 * first, because the destination reads the problem list that call fills.
 */
package belroria.concordance;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbUtilities;

/** Create a range of problems.  Fixup if no subproblems are specified
 *
 * <AlgebraII-Chapter_10_Test-001,21b:AlgebraII-Chapter_10_Test-001,21b</AlgebraII-Chapter_10_Test-001,21b>
 * <AlgebraII-Chapter_10_Test-002,21a-f:AlgebraII-Chapter_10_Test-002,21a-f</AlgebraII-Chapter_10_Test-002,21a-f>
 * 
 * <Alg1-CrumbsTest1-001,8a:Alg1-CrumbsTest1-002,20a>
 * <Alg1-CrumbsTest1-002,8:Alg1-CrumbsTest1-002,20>
 * 
 */
class ProblemNumberRange {

    /**
     * The destination entry supplies the book, chapter and section for the sub-problem query; a
     * null source entry selects the database path in getRangeValues.
     */
    ConcordanceEntry _destEntry, _srcEntry;

    ProblemNumber _range;

    public ProblemNumberRange(ConcordanceEntry srcEntry,
            ConcordanceEntry destEntry, String range) throws BelroRiaException {
        _destEntry = destEntry;
        _srcEntry = srcEntry;
        _range = new ProblemNumber(range);

        String start = null, end = null, prefix = "";

        String[] r = range.split("-");

        // (set)PA02-S01-001-___-014a
        if (r.length == 4) {
            prefix = r[0] + "-";
            start = r[1];
            end = r[3];
        }
        // 001-006 OR RANGE-SUBPROB
        else if (r.length == 2) {
            // When the first part yields 0, it is a prefix and the second part is a single
            // problem.
            if (SbUtilities.getNumberFromString(r[0]) == 0) {

                prefix = r[0] + "-";
                start = r[1];
                end = start;
            }
            // 001-01a
            else if (SbUtilities.getNumberFromString(r[1]) == 0) {
                prefix = "";
                start = range;
            } else {
                // When the second part carries letters, the start is the first part followed by
                // those letters, with no end.
                String sp = getSubProblemLetter(r[1]);
                if (sp != null) {
                    start = r[0] + sp;
                    prefix = "";
                } else {
                    // range
                    prefix = "";
                    // Plain numbers, e.g. "5-9" gives start 5 and end 9.
                    start = r[0];
                    end = r[1];
                }
            }
        } else {
            start = range;
            end = start;
            if (start.equals("+"))
                start = "";

            prefix = "";

            // The end is offset by the source range's span: a source of 5 to 9 (span 4) with "12"
            // here gives an end of 16.
            if (_srcEntry != null && _srcEntry.getRange() != null) {
                // end and start are the same for ""
                ProblemNumber s = _srcEntry.getRange().getStart();
                ProblemNumber e = _srcEntry.getRange().getEnd();
                int d = e.getProblemNumberInt() - s.getProblemNumberInt();
                end = Integer.toString(SbUtilities.getInt(start) + d);
            }
        }

        // The prefix is rejoined to both ends so each ProblemNumber parses it again.
        _start = new ProblemNumber(prefix + start);

        // if no end then range is the same (1 problem)
        if (end == null)
            _end = _start;
        else
            _end = new ProblemNumber(prefix + end);
    }

    /**
     * Returns the text from the first letter onward, e.g. "14ab" gives "ab", or null when there is
     * no letter.
     */
    public static String getSubProblemLetter(String pn) {
        String subpn = null;

        for (int i = 0; i < pn.length(); i++) {
            if (Character.isLetter(pn.charAt(i)) == true) {
                subpn = pn.substring(i);
                break;
            }
        }

        return subpn;
    }

    public ProblemNumber getRangeOriginal() {
        return _range;
    }

    ProblemNumber _start;

    ProblemNumber _end;

    public ProblemNumber getStart() {
        return _start;
    }

    public ProblemNumber getEnd() {
        return _end;
    }

    /**
     * Counts the whole numbers from start to end inclusive, skipping negative ones; 5 to 9 gives
     * 5, and an end below the start gives 0.
     */
    public int getRealProblemNumberRange() {

        int start = _start.getProblemNumberInt();
        int end = _end.getProblemNumberInt();

        int cnt = 0;
        while (end >= start) {
            if (end > -1)
                cnt++;

            end--;
        }
        return cnt;
    }

    /**
     * Expands the range into labels: one per sub-problem when known, otherwise the plain number.
     * Each call also refills _problems with its problems. An end of 0 means a single problem, and a
     * start of 0 is rejected.
     */
    public String[] getRangeValues() throws BelroRiaException {
        List values = new ArrayList();
        _problems.clear();

        int istart = _start.getProblemNumberInt();
        int iend = (_end == null ? istart : _end.getProblemNumberInt());

        if (iend == 0)
            iend = istart;

        if (istart == 0)
            throw new BelroRiaException("Invalid range found");

        String prefix = _start.getPrefix();
        String[] subs = null;

        int index = 0;

        while (iend >= istart) {

            // check subs
            ProblemNumber pn = null;

            // Position 0 reuses _start with any sub-problems it parsed; later positions are new
            // numbers that share only the prefix.
            if (index == 0)
                pn = _start;
            else
                pn = new ProblemNumber(_start, istart);

            _problems.add(pn);

            if (_srcEntry == null) {
                // Sub-problems are fetched from the database once and stored on the number, so
                // later calls reuse them.
                subs = pn.getSubProblems();
                if (subs == null) {
                    subs = getSubProblems(pn);
                    pn.setSubProblems(subs);
                }
            }
            // if we are still viewing the source and the subs are missing
            // we will assume that the
            // source will be a contiguous list of the subs
            // eg. 1-2a-f -> 2-8a-g ;
            // source is translated here to be 2-8a-g,2-8b-g,2-8c-g...
            // then later the dest is translated as 8a-g,8b-g,8c-g...
            else {
                subs = pn.getSubProblems();
                ProblemNumberRange pnr = _srcEntry.getRange();
                if (pnr == null) {
                    throw new BelroRiaException(
                            "no range specified for source, but is specified by destination");
                }

                String srcSubs[] = pnr.getStart().getSubProblems();
                if ((subs == null || subs.length == 0) && srcSubs != null
                        && srcSubs.length > 0) {
                    String sr = pn.getSubProblem();

                    ProblemNumber[] pns = _srcEntry.getRange().getProblems();

                    // Worked case: source "7-8" whose numbers hold 7a,7b and 8a,8b, with
                    // destination "20-21". The source has two problems, so position 0 maps 7a,7b
                    // to 20a,20b and position 1 maps 8a,8b to 21a,21b.
                    if ((sr != null && sr.length() > 0)
                            || (srcSubs.length > 0 && pns.length > 1)) {
                        String newpn = prefix + istart;

                        // The destination spans more numbers than the source range.
                        if (index > pns.length - 1)
                            throw new BelroRiaException(
                                    "index outside of range");

                        subs = pns[index].getSubProblems();
                        subs = fixupSubs(
                                subs,
                                _srcEntry.getRange().getProblems()[index]
                                        .getProblemNumberBase(), newpn);
                    }
                }
            }

            // A number with no sub-problems contributes itself as plain digits, without its
            // prefix.
            if (subs != null && subs.length > 0) {
                for (int s = 0; s < subs.length; s++) {
                    values.add(subs[s]);
                }
            } else {
                values.add(Integer.toString(istart));
            }

            istart++;

            index++;
        }

        return (String[]) values.toArray(new String[values.size()]);
    }

    List _problems = new ArrayList();

    public ProblemNumber[] getProblems() {
        return (ProblemNumber[]) _problems
                .toArray(new ProblemNumber[_problems.size()]);
    }

    public ProblemNumber getProblemNumber(int which) {
        return (ProblemNumber) _problems.get(which);
    }

    /**
     * If the range text or a label has a letter, the source base is replaced by the new number, so
     * "7a" with base "7" and new "20" gives "20a". Otherwise labels become consecutive numbers:
     * three plain labels with new "20" give 20, 21, 22. On error it prints and returns null, which
     * getRangeValues treats as no sub-problems.
     */
    private String[] fixupSubs(String[] sin, String srcPNBase, String newpn) {

        int junk = 2;
        try {
            String[] ret = new String[sin.length];

            for (int i = 0; i < sin.length; i++) {
                if (_range.getSubProblem().length() > 0
                        || getSubProblemLetter(sin[i]) != null) {
                    ret[i] = SbUtilities.replaceSubString(sin[i], srcPNBase,
                            newpn);
                } else {
                    int newpni = SbUtilities.getInt(newpn) + i;
                    ret[i] = Integer.toString(newpni);
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    List _baseProblems = new ArrayList(), _subs = new ArrayList();

    public String[] getGUIDs() {
        // Always yields an empty array.
        return new String[0];
    }

    /**
     * Queries solutions whose number starts with the base, then keeps rows equal to the base or
     * continuing with a letter: base "2" keeps "2" and "2a" but drops "21". Any failure is wrapped
     * in BelroRiaException.
     */
    private String[] getSubProblems(ProblemNumber pnIn) throws BelroRiaException {
        try {
            List subs = new ArrayList();

            String sid = pnIn.getSubProblem();

            if (sid == null && sid.length() == 0) {
            }

            String pn = pnIn.getProblemNumberBase();

            String sql = "select PROBLEMNUMBER  from SOLUTIONS where BOOKTITLE = '"
                    + escapeSql(_destEntry.getBook().getTextCode())
                    + "'"
                    + " AND CHAPTERTITLE = '"
                    + escapeSql(_destEntry.getChapter())
                    + "' AND SECTIONTITLE = '"
                    + escapeSql(_destEntry.getSection())
                    + "'" + " AND PROBLEMNUMBER like '" + escapeSql(pn) + "%'";

            SbRecordSet rs;

            rs = BelroRiaProperties.getInstance().getDataSourceObject()
                    .getSbDBConnection().createRecordSet("", sql);

            int c = rs.getTotalRowCount();

            for (int i = 0; i < c; i++) {
                SbRecordSetRow row = rs.getRow(i);

                String p = row.getString("PROBLEMNUMBER");

                if (p.length() == pn.length()) {
                    subs.add(p);
                } else {
                    if (Character.isLetter(p.charAt(pn.length()))) {
                        subs.add(p);
                    }
                }
            }

            return (String[]) subs.toArray(new String[subs.size()]);
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error");
        }
    }

    /** Doubles single quotes so a value can sit inside an SQL string literal */
    private static String escapeSql(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
