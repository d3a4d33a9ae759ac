/*
 * Holds one access row, exposed through getters: a login name, a password, a start page, and beta
 * and administrator flags.
 */
package belroria;

/** Stores a row of access control information from the database
 * 
 */
public class BelroRiaAccess  {
    String _sName;
    String _sPass;
    String _sStartPage;
    boolean _bIsBeta;
    boolean _bIsAdmin;
    
    /**
     * Values are stored as given; the manager passes the name and password already lower-cased, so
     * any case folding is up to the caller.
     */
    public BelroRiaAccess(String sName, String sPass, String sStart, boolean bIsBeta, boolean bIsAdmin) {
	_sName = sName;
	_sPass = sPass;
	_sStartPage = sStart;
	_bIsBeta = bIsBeta;
        _bIsAdmin = bIsAdmin;
    }

    public String getName() {
	return _sName;
    }

    public String getPassword() {
	return _sPass;
    }

    public String getStartPage() {
	return _sStartPage;
    }

    public boolean isBeta() { return _bIsBeta; }
    
    public boolean isAdmin() {
        return _bIsAdmin;
    }

}
