/*
 * Picks a random problem index from the TEST_IDS table. The single instance reads the largest id
 * once when it is created. Each getProblemIndex call draws a random number bounded by that maximum
 * and loads the PROBLEMINDEX of the row with that id.
 */
package belroria.util;

import belroria.BelroRiaProperties;

import sb.client.data.SbRecordSet;
import sb.util.SbUtilities;

public class TestIdGenerator {
    private static TestIdGenerator __instance;

    public static TestIdGenerator getInstance() throws Exception {
        if (__instance == null) {
            __instance = new TestIdGenerator();
        }
        return __instance;
    }

    /**
     * Set once in the constructor, so rows added later are not counted by this instance.
     */
    int totalRows = 0;

    private TestIdGenerator() throws Exception {
        final String sql = "select max(id) from TEST_IDS";
        final SbRecordSet rs = BelroRiaProperties.getInstance()
                .getDataSourceObject().getSbDBConnection().createRecordSet("",
                        sql);
        totalRows = SbUtilities.getInt(rs.getColumnValue(0, 0));
    }

    public String getProblemIndex() throws Exception {
        int keyToGet = SbUtilities.getRandomNumber(totalRows);

        /// keys start at 1
        keyToGet++;

        final String sql = "select PROBLEMINDEX FROM TEST_IDS where id = "
                + keyToGet;
        final SbRecordSet rs = BelroRiaProperties.getInstance()
                .getDataSourceObject().getSbDBConnection().createRecordSet("",
                        sql);
        // Reads the first row of the result.
        return rs.getRow(0).getString("PROBLEMINDEX");
    }
}
