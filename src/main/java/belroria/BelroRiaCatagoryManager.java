/*
 * Caches, per user type, the array of categories read from the configured data source.
 * getCatagories goes through the lazily made singleton to getCatagoriesAux, which queries only on
 * the first request for a type and returns the stored array after that. flush empties the cache so
 * the next request for each type queries again. A query failure is wrapped in a BelroRiaException
 * and nothing is cached for that type.
 */
package belroria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.util.SbUtilities;

public class BelroRiaCatagoryManager  {
    private static BelroRiaCatagoryManager __instance;

    public static synchronized BelroRiaCatagory[] getCatagories(String sUserType) throws BelroRiaException {
        return getInstance().getCatagoriesAux(sUserType);
    }

    public static BelroRiaCatagoryManager getInstance() {
        if (__instance == null) {
            __instance = new BelroRiaCatagoryManager();
        }
        return __instance;
    }

    /**
     * Keys are user types exactly as passed in; a null type can be a key too, since HashMap allows
     * one null key.
     */
    Map<String,BelroRiaCatagory[]> _mapCats;
    
    private BelroRiaCatagoryManager() {
        _mapCats = new HashMap<String,BelroRiaCatagory[]>();
    }

    public void flush() {
        synchronized (BelroRiaCatagoryManager.class) {
            _mapCats.clear();
        }
    }

    /**
     * An empty result is cached as a zero-length array, so a type with no rows is not queried
     * again until flush.
     */
    public BelroRiaCatagory[] getCatagoriesAux(String sUserType) throws BelroRiaException {
        BelroRiaCatagory[] cats = null;
        
        if (_mapCats.containsKey(sUserType)) {
            cats = _mapCats.get(sUserType);
        } else {
            cats = buildCatagoryObjects(sUserType);
            _mapCats.put(sUserType,cats);
        }

        return cats;
    }

    private BelroRiaCatagory[] buildCatagoryObjects(String sUserType) throws BelroRiaException {
        try {
            // escape quotes so the user type cannot break out of the SQL literal
            String sSafeUserType = (sUserType == null) ? null : sUserType.replace("'", "''");
            // Rows come back sorted by their load order column, and the loop below keeps that
            // order in the returned array.
            String sQuery = "SELECT * FROM CATAGORIES WHERE USERTYPE = '" + sSafeUserType + "' ORDER BY LOADORDER";
            String sBelroRiaDataSource = BelroRiaProperties.getInstance().getDataSource();
            DataSource source = DataSourceManager.getInstance().getDataSource(sBelroRiaDataSource);
            SbRecordSet rsCats = source.getSbDBConnection().createRecordSet("catagories",sQuery);
        
            List<BelroRiaCatagory> listCats = new ArrayList<BelroRiaCatagory>();
            for (int iRow = 0; iRow < rsCats.getTotalRowCount(); iRow++) {
                SbRecordSetRow row = rsCats.getRow(iRow);

                int iAvailable = SbUtilities.getInt(row.getColumnValue("available"));
            
                BelroRiaCatagory cat = new BelroRiaCatagory(row.getString("Catagory"),row.getString("label"),iAvailable);
                listCats.add(cat);
            }

            return listCats.toArray(new BelroRiaCatagory[listCats.size()]);
        } catch (Exception ex) {
            throw new BelroRiaException(ex,"Error while building Catagory objects");
        }
    }
}
