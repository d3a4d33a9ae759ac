/*
 * Reads a tab-separated log file into memory once, in the constructor, and answers counting
 * questions over it: how often each user logged in, how often each solution message was viewed,
 * and which dates appear on the first and last lines. The login and solution maps are each built
 * lazily by their list getter, which rewinds the shared line list and scans every line. The count
 * getters only read those maps, so each must follow its list getter.
 */
package belroria;

import java.util.HashMap;

import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class BelroRiaLogDetails {
    /**
     * Maps the user token of each LOGIN line to an Integer count of such lines.
     */
    HashMap _hmUsers;
    /**
     * Maps the message token of each S line to an Integer count of such lines.
     */
    HashMap _hmSolutions;

    // positions of the tab separated tokens in a log line
    static final int TYPE = 1;
    static final int MESSAGE = 2;
    static final int USER = 3;
    static final int LOGDATE = 4;

    SbStringList _sblContents;

    /**
     * Leaves _sblContents null, so only the file constructor supports the methods that read the
     * log.
     */
    public BelroRiaLogDetails() {
    }
    
    public BelroRiaLogDetails(String sLogFile) throws SbException {
        SbFile file = new SbFile(sLogFile);
        _sblContents = file.getFileContents();
    }

    public String[] getLogins() throws SbException {
        if (_hmUsers == null)
            buildLogins();

        // The map is built once; later calls return its keys without rescanning, in HashMap order.
        return (String[]) _hmUsers.keySet().toArray(new String[0]);
    }

    private void buildLogins() throws SbException {
        try {
            _hmUsers = new HashMap();

            // Rewinds the shared list, since the other builder may already have walked it.
            _sblContents.setHead();
            while (_sblContents.isMore()) {
                String sV = _sblContents.getNext();
                String sT = SbUtilities.getToken(sV, TYPE, "\t");
                String sU = SbUtilities.getToken(sV, USER, "\t");

                if (sT.equals("LOGIN")) {
                    String sUser = sU;
                    Integer userCount = (Integer)_hmUsers.get(sUser);
                    if (userCount == null)
                        _hmUsers.put(sUser, new Integer(1));
                    else
                        _hmUsers.put(sUser, new Integer(userCount.intValue() + 1));
                }
            }

        } catch (Exception e) {
            throw new SbException(e, "Error getting logins");
        }
    }

    public int getLoginCount(String sUser) throws SbException {
        // Reads the map built by getLogins, so getLogins must have run first; a user with no LOGIN
        // lines gives 0.
        Integer userCount = (Integer)_hmUsers.get(sUser);
        if (userCount == null)
            return 0;
        else
            return userCount.intValue();
    }

    public String[] getViewedSolutions() throws SbException {
        if (_hmSolutions == null)
            buildViewedSolutions();

        return (String[]) _hmSolutions.keySet().toArray(new String[0]);
    }

    private void buildViewedSolutions() throws SbException {
        try {
            _hmSolutions = new HashMap();

            _sblContents.setHead();
            while (_sblContents.isMore()) {
                String sV = _sblContents.getNext();
                String sT = SbUtilities.getToken(sV, TYPE, "\t");
                String sM = SbUtilities.getToken(sV, MESSAGE, "\t");

                if (sT.equals("S")) {
                    String sMsg = sM;
                    Integer solCount = (Integer)_hmSolutions.get(sMsg);
                    if (solCount == null)
                        _hmSolutions.put(sMsg, new Integer(1));
                    else
                        _hmSolutions.put(sMsg, new Integer(solCount.intValue() + 1));
                }
            }
        } catch (Exception e) {
            throw new SbException(e, "Error getting viewed solutions");
        }
    }
    public int geViewedSolutionCount(String sSolution) throws SbException {
        // The same rule as getLoginCount applies: getViewedSolutions must have run first.
        Integer solCount = (Integer)_hmSolutions.get(sSolution);
        if (solCount == null)
            return 0;
        else
            return solCount.intValue();
    }

    public String getLogStartDate() throws SbException {
        try {
            return SbUtilities.getToken(_sblContents.getElementAt(0), LOGDATE, "\t");
        } catch (Exception e) {
            throw new SbException(e, "Error getting log date");
        }
    }
    public String getLogEndDate() throws SbException {
        try {
            // Takes the LOGDATE token of the last line, as getLogStartDate does with the first.
            return SbUtilities.getToken(_sblContents.getElementAt(_sblContents.getCount() -1), LOGDATE, "\t");
        } catch (Exception e) {
            throw new SbException(e, "Error getting log date");
        }
    }
}
