/*
 * Keeps a deny list of address prefixes, read once from RT_SECURITY_RESTRICTION, and tests
 * addresses against it. checkIfAllowed goes through the lazily built singleton and throws
 * BelroRiaSecurityException for a denied address. A flush drops the singleton, so the next call
 * rereads the table.
 */
package belroria.collab.security;

import belroria.BelroRiaProperties;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetIterator;

/** Collaboration Security Manager
 *
 */
public class SecurityManager {
    
    private static volatile SecurityManager __instance;
    /**
     * Synchronized, so concurrent first callers build only one instance and run the table query
     * once.
     */
    public static synchronized SecurityManager getInstance() {
        SecurityManager inst = __instance;
        if(inst == null) {
            inst = new SecurityManager();
            __instance = inst;
        }
        return inst;
    }
    
    /** Check if blocked address, if not, return, else throw BelroRiaSecurityException
     * 
     * @param address
     * @throws BelroRiaSecurityException
     */
    public static void checkIfAllowed(String address) throws BelroRiaSecurityException {
        if(getInstance().isDenied(address)) {
            throw new BelroRiaSecurityException(address);
        }
    }
    
    List<String> _restrictDomains = new ArrayList<String>();
    
    static {
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {
            @Override
            public void flush() {__instance = null; } 
        });
    }
    
    /**
     * If the query fails, the error is logged and the list stays empty, so every address is
     * allowed until the instance is rebuilt.
     */
    private SecurityManager() {
        // load restricted domains
        try {
            String sql = "select address_deny from RT_SECURITY_RESTRICTION ";
            SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);         
            new SbRecordSetIterator(rs);
            for(int ii=0;ii < rs.getTotalRowCount();ii++) {
                _restrictDomains.add(rs.getRow(ii).getString("address_deny"));
            }
        }
        catch(Exception e) {
            LoggerFactory.getLogger(getClass()).error("Could not not read RT_SECURITY_RESTRICTION",e);
        }
    }
    
    public boolean isDenied(String domain) {
        for(String d: _restrictDomains) {
            if(domain.startsWith(d)) 
                return true;
        }
        return false;
    }
    
    public static void main(String[] args) {
        new SecurityManager().isDenied("203.0.113.10");
    }
}
