/*
 * Parses a problem label into an optional prefix, an integer base and optional sub-problem
 * letters. A letter range such as "21a-f" is expanded into the full list of sub-problem labels.
 */
package belroria.concordance;

import belroria.BelroRiaException;

import sb.util.SbStringList;
import sb.util.SbUtilities;

public class ProblemNumber {

    /**
     * Two dash parts mean either prefix-number, when the first part yields 0, or number-endletter
     * otherwise; e.g. "21a-f" gives base 21, start "a" and end "f".
     */
    public ProblemNumber(String entry) throws BelroRiaException {
        entryRaw = entry;
        String[] parts = entry.split("-");
        String base = "";
        
        if ( parts.length  == 1 ) {
            base = entry; 
        }
        else if ( parts.length == 2 ) {
            if ( SbUtilities.getNumberFromString(parts[0])  == 0 ) {
                // chapter
                _prefix = parts[0] + "-";
                base = parts[1];
            }
            else {
                // must be end range
                _prefix = "";
                _pn_sub_end = parts[1];
                base = parts[0];
            }
        }
    
        _pnBase = SbUtilities.getInt(base); 
        
        // The first letter splits the base, so "21a" becomes number 21 with sub start "a".
        for (int i = 0; i < base.length(); i++) {
            if (Character.isLetter(base.charAt(i)) == true) {
                _pn_sub_start = base.substring(i);
                _pnBase = SbUtilities.getInt(base.substring(0, i));
                break;
            }
        }
        
        if (_pn_sub_start != null) {
            createSubProblemRange();
        }
    }
    
    String entryRaw;
    public String getEntryRaw() {
        return entryRaw;
    }


    /**
     * Copies only the prefix, so the new number has no letters or sub-problems until they are set.
     */
    public ProblemNumber(ProblemNumber pn, int number) {
        _prefix = pn._prefix;
        _pnBase = number;
    }

    boolean explicitProbRange;

    private void createSubProblemRange() throws BelroRiaException {

        SbStringList sbl = new SbStringList();

        if (_pn_sub_end != null) {
            int start = _pn_sub_start.charAt(0);
            int end = _pn_sub_end.charAt(0);

            // Steps through character codes inclusively: "a" to "c" on base 21 gives "21a", "21b",
            // "21c"; an end before the start gives an empty list.
            while (end >= start) {
                char c = (char) start++;
                String p = getProblemNumberBase() + c;
                sbl.addElement(p);
            }
        } else if (_pn_sub_start != null) {
            sbl.addElement(getProblemNumberBase() + _pn_sub_start);
        }

        setSubProblems(sbl.getArray());
    }

    public void setSubProblems(String[] subs) {
        _subs = subs;
    }

    public String[] getSubProblems() {
        return _subs;
    }

    public String getProblemNumber() {
        return getPrefix() + _pnBase;
    }

    public int getProblemNumberInt() {
        return _pnBase;
    }

    public String getProblemNumberBase() {

        return _prefix + _pnBase;
    }

    public String getSubProblem() {
        return _pn_sub_start == null ? "" : _pn_sub_start;
    }

    public String getPrefix() {
        return _prefix;
    }

    public String toString() {
        return getProblemNumber();
    }

    int _pnBase = 0;

    String _prefix = "", _pn_sub_start, _pn_sub_end;

    public boolean hasExplicitSubProblemRange() {
        return _pn_sub_start != null;
    }

    String[] _subs;
}
