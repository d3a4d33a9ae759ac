/*
 * Rewrites a tab-separated log so that each LOGDATE token in the Date.toString layout becomes
 * numeric. All the work runs in the constructor: the superclass loads the file, then the TYPE,
 * MESSAGE, USER and LOGDATE tokens of each line are written back out, joined by tabs, in that
 * order.
 */
package belroria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sb.util.SbMessage;
import sb.util.SbUtilities;

/**
 * Writes sLogFile + "_fix", converting each date to "yyyy-M-d HH:mm:ss", the pattern
 * BelroRiaLogDetailsFromDB parses.
 */
public class BelroRiaLogDetailsFixup extends BelroRiaLogDetails {

    public BelroRiaLogDetailsFixup(String sLogFile) throws Exception {
        super(sLogFile);

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(new File(sLogFile + "_fix")));

            _sblContents.setHead();
            int iLine = 0;
            String sLastDate = "";
            while (_sblContents.isMore()) {
                iLine++;
                String sV = _sblContents.getNext();
                String sT = SbUtilities.getToken(sV, TYPE, "\t");
                String sU = SbUtilities.getToken(sV, USER, "\t");
                String sM = SbUtilities.getToken(sV, MESSAGE, "\t");
                String sD = SbUtilities.getToken(sV, LOGDATE, "\t");

                try {
                    try {
                        sD = fixupDate(sD);
                    } catch (Exception e) {
                        // An unparseable date takes the date of the last line written; lines
                        // before the first good date get the initial sLastDate.
                        sD = sLastDate;
                    }

                    bw.write(sT + "\t" + sM + "\t" + sU + "\t" + sD + "\n");
                    SbMessage.println("Line: " + iLine);
                    sLastDate = sD;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bw.flush();
                bw.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Field initializers run after super(...) returns and before the rest of the constructor body,
     * so both formats exist by the time the loop calls fixupDate.
     */
    SimpleDateFormat _formatParse = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz y", Locale.ENGLISH);
    SimpleDateFormat _formatTime = new SimpleDateFormat("yyyy-M-d HH:mm:ss");

    /**
     * Parses a weekday, month name, day, time, zone and year, then reformats them with no leading
     * zeros on month and day, so month 3, day 4 at 14:05:09 comes out as year-3-4 14:05:09.
     */
    private String fixupDate(String sD) throws ParseException {
        Date dte = _formatParse.parse(sD);
        String s = dte.toString();

        String sNewDate = _formatTime.format(dte).toString();
        return sNewDate;
    }

    public static void main(String[] as) {
        try {
            String sLog = "f:/temp/belroria_log.txt";
            // The first argument, when given, replaces the default path.
            if (as.length > 0)
                sLog = as[0];
            new BelroRiaLogDetailsFixup(sLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
