package belroria;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.server.SbDBConnection;
import sb.server.SbQuery;
import sb.util.SbException;
import sb.util.SbUtilities;

/**
 * A quick fix to set the load order property for belroria database.
 * 
 * For every solution, the number found in PROBLEMNUMBER is stored in the
 * LOADORDER column.
 */
public class BelroRiaLoadOrderFixUp {
    /**
     * The whole update runs in the constructor against a fixed data source name, not the one from
     * BelroRiaProperties.
     */
    public BelroRiaLoadOrderFixUp() throws SbException {
        String sSource = "MySQL, db.belroria.com";
        DataSource source = DataSourceManager.getInstance().getDataSource(sSource);
        SbDBConnection dbConn = source.getSbDBConnection();
        SbQuery queryUpdate = dbConn.createQuery("update");

        SbRecordSet rs = dbConn.createRecordSet("", "SELECT PROBLEMINDEX, PROBLEMNUMBER FROM SOLUTIONS");
        // Issues one UPDATE per SOLUTIONS row.
        for (int iRow = 0; iRow < rs.getTotalRowCount(); iRow++) {
            SbRecordSetRow row = rs.getRow(iRow);
            String sProbIndex = row.getString("PROBLEMINDEX");
            String sProbNum = row.getString("PROBLEMNUMBER");
            int iLoadOrder = SbUtilities.getNumberFromString(sProbNum);
            // escape the index so it stays inside the SQL string literal
            String sSafeIndex = sProbIndex == null ? null : sProbIndex.replace("\\", "\\\\").replace("'", "''");
            String sUpdate = "UPDATE SOLUTIONS SET LOADORDER = " + iLoadOrder + " WHERE PROBLEMINDEX = '"
                    + sSafeIndex + "'";
            // A null PROBLEMINDEX concatenates as the text null, so the clause becomes
            // PROBLEMINDEX = 'null'.
            queryUpdate.executeUpdate(sUpdate);
        }
    }

    public static void main(String[] as) {
        try {
            new BelroRiaLoadOrderFixUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
