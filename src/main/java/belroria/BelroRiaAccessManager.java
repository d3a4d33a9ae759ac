/*
 * Loads every access row from the configured data source into a map keyed by lower-cased login
 * name, then checks logins against that map. getInstance builds the singleton lazily on first use;
 * flushCache drops it so the next getInstance call reads the table again. Any failure while
 * loading is wrapped in a BelroRiaException and no instance is stored, so a later getInstance call
 * tries the load again.
 */
package belroria;

import java.util.HashMap;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.util.SbUtilities;

/** Caches BelroRia access information
 * 
 */
public class BelroRiaAccessManager  {
    private static BelroRiaAccessManager __instance;

    public static synchronized BelroRiaAccessManager getInstance()
    throws BelroRiaException {
        if (__instance == null) {
            __instance = new BelroRiaAccessManager();
        }
        return __instance;
    }

    /**
     * Flush cache so the next access creates a new singleton instance
     */
    public static synchronized void flushCache() {
        __instance = null;
    }

    /**
     * Maps each lower-cased login name to its access row; a later row whose name lower-cases to
     * the same key replaces the earlier one.
     */
    Map _userMap;
    
    private BelroRiaAccessManager() throws BelroRiaException {
        _userMap = new HashMap();

        try {
            DataSource source = DataSourceManager.getInstance().getDataSource(BelroRiaProperties.getInstance().getDataSource());
            SbRecordSet rs = source.getSbDBConnection().createRecordSet("","SELECT * FROM HOTMATHACCESS");
            _userMap.clear();
            

            for (int iRow = 0; iRow < rs.getTotalRowCount(); iRow++) {
                SbRecordSetRow row = rs.getRow(iRow);
                String sName = row.getString("accesskey");
                String sPass = row.getString("password");
                String sStartPage = row.getString("startpage");
                boolean bIsBeta = SbUtilities.getBoolean(row.getColumnValue("isbeta"));
                boolean bIsAdmin = SbUtilities.getBoolean(row.getColumnValue("isadministrator"));

                BelroRiaAccess access = new BelroRiaAccess(sName.toLowerCase(),sPass.toLowerCase(),sStartPage,bIsBeta,bIsAdmin);
                // keyed in lower case to match the lookup in getAccess
                _userMap.put(sName.toLowerCase(),access);
            }
        } catch (Exception ex) {
            throw new BelroRiaException(ex,"Error creating new BelroRiaAccessManager");
        }
    }

    /**
     * Looks the user up case-insensitively and compares the password ignoring case, throwing for a
     * wrong password or an unknown name; for example "Demo"/"PASS" matches a row stored as
     * "demo"/"pass".
     */
    public BelroRiaAccess getAccess(String sUser, String sPass) throws BelroRiaException {
        BelroRiaAccess access = (BelroRiaAccess)_userMap.get(sUser.toLowerCase());

        if (access != null) {
            // check password
            if (access.getPassword().equalsIgnoreCase(sPass) == false) {
                throw new BelroRiaException("Invalid password for '" + sUser + "'");
            }
        } 
        
        if (access == null) {
            throw new BelroRiaException("Login '" + sUser + "' not found");
        }
        
        return access;
    }
 
}
