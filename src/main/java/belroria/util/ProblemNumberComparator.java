package belroria.util;

import java.util.Comparator;

import sb.util.SbUtilities;

/** Compare HM problem numbers.
 * Each number is left-padded with zeros to a fixed length before comparing.
 */
public class ProblemNumberComparator implements Comparator {

    @Override
    public int compare(final Object o1, final Object o2) {
        final String s1 = normalize(o1);
        final String s2 = normalize(o2);
        return s1.compareTo(s2);
    }

    
    int FIXEDLEN=7;
    private String normalize(final Object o) {
        String pn = o.toString();                           /// 12.1
        final int iNumber = SbUtilities.getNumberFromString(pn);   /// 12

        final String soIf = Integer.toString(iNumber);     /// "12"
        
        /// pad with 0's up to max len
        final String newStr = "0000000" + soIf;
        // Keeps the last seven characters so that shorter numbers sort first: "9" becomes
        // "0000009", which is below "0000012". Longer whole numbers keep only their last seven
        // digits; the original text follows to order numbers with the same whole part.
        return newStr.substring(newStr.length()-FIXEDLEN, newStr.length()) + pn; /// "0000012" + "12.1"
    }
}
