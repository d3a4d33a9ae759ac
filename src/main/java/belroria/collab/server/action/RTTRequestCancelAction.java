/*
 * Marks one live tutor request inactive by its 'rtt_request' id. The row stays in RT_TUTOR_REQUEST
 * with active = 0, and a JSON OK is written only when the update touched exactly one row.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionClientResponse;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;

import sb.util.SbException;
import sb.util.SbUtilities;

public class RTTRequestCancelAction extends BaseAction {

    /** Cancel the live tutor request 'rtt_request'
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        int rttRequest = SbUtilities.getInt(messageProperties.getParameterValue("rtt_request"));
        // Zero counts as not given, so it fails before any connection is taken.
        if(rttRequest == 0) {
            throw new BelroRiaException("'rtt_request' must be specifed");
        }
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement("update RT_TUTOR_REQUEST set active = 0 where request_id = ?");
            ps.setInt(1, rttRequest);
            // Any count other than one, including zero for an unknown id, is reported as a missing
            // request.
            if(ps.executeUpdate() != 1) {
                throw new BelroRiaException("No such RTT request: " + rttRequest);
            }
        } catch(BelroRiaException hme) {
            throw hme;
        } catch(Exception e) {
            throw new BelroRiaException(e,"Error canceling RTT request");
        } finally {
            // No result set was opened here, hence the null.
            SqlUtilities.releaseResources(null, ps, conn);
        }
        writer.write(new CollabSessionClientResponse(OK,"Request canceled").getJson());
    }
}
