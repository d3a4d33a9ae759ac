/*
 * Runs a single query against the shared data source's SbDBConnection. The query selects active,
 * unexpired subscribers of type 'ST' that have no row in htc_school.
 */
package belroria.htc;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.Statement;

public class HtcSynchronize {

    static public void syncrhonizeHtc() throws Exception {
        Connection conn = BelroRiaProperties.getInstance()
                .getDataSourceObject().getSbDBConnection().getConnection();
        String sql = "select ID from SUBSCRIBERS "
                + " where  type='ST' and "
                + "   status = 'A' "
                + " and    date_expire > now() "
                + " and ID not in "
                + " (select subscriber_id from htc_school)";
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeQuery(sql);
        } finally {
            stmt.close();
        }
    }    
}
