/*
 * Records a live tutor request and reports its wait. The request is inserted into RT_TUTOR_REQUEST
 * as active, and its generated request_id is read back. That id is then used to ask the matching
 * helper queue for an estimated wait. The insert must succeed before any answer is written, while
 * a failed wait estimate still leaves an OK reply.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.helper.CollabHelperQueueManager;
import belroria.collab.helper.CollabHelperQueueView;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import sb.util.SbException;
import sb.util.SbUtilities;

public class RTTRequestAction extends BaseAction {

    /**
     * Nine placeholders; active is fixed at 1 in the SQL, so every new row starts active.
     */
    static final String INSERT_REQUEST_SQL = "insert into RT_TUTOR_REQUEST(subscriber_id, client_id, user_name, category, book_title, " +
            "location_info, special_code, helper_queue, active, request_time)values(?,?,?,?,?,?,?,?,1,?)";

    /** Request a live tutor ('category', 'book_title' as 'book:title', 'special_code', and 'helper_queue'
     *  to route it to one queue). The answer's message is 'request_id:estimated_wait_minutes', the wait
     *  being -1 when no tutor is available.
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        // Read once because it serves both the insert and the choice of queue below.
        String helperQueue = messageProperties.getParameterValue("helper_queue");

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int requestId = 0;
        try {
            // The subscriber id is the first ':'-separated token of the URL-decoded login info.
            String id = SbUtilities.getToken(URLDecoder.decode(messageProperties.getLoginInfo(),"UTF-8"),1,  ":");
            conn = HMConnectionPool.getConnection();
            // RETURN_GENERATED_KEYS is needed so getGeneratedKeys can hand back the new
            // request_id.
            ps = conn.prepareStatement(INSERT_REQUEST_SQL, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, id);
            ps.setString(2, messageProperties.getClientId());
            ps.setString(3, messageProperties.getUserName());
            ps.setString(4, messageProperties.getParameterValue("category"));
            ps.setString(5, messageProperties.getParameterValue("book_title"));
            ps.setString(6, messageProperties.getLocationJson());
            ps.setString(7, messageProperties.getParameterValue("special_code"));
            ps.setString(8, helperQueue);
            ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if(!rs.next()) {
                throw new BelroRiaException("MYSQL : No generated keys.");
            }
            requestId = rs.getInt(1);
        } catch(BelroRiaException hme) {
            throw hme;
        } catch(Exception e) {
            throw new BelroRiaException(e,"Error saving RTT request");
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }

        // estimate the wait in the queue the request goes to
        String queueId = (helperQueue == null || helperQueue.length() == 0) ? "belroria" : helperQueue;
        int waitMinutes = -1;
        try {
            // There is no break, so if several active queues share the id the last one's estimate
            // wins; with no match waitMinutes stays -1.
            for(CollabHelperQueueView queue: CollabHelperQueueManager.getInstance().getAllActiveHelperQueues()) {
                if(queue.getQueueId().equals(queueId)) {
                    waitMinutes = queue.getEstimatedWaitTime(requestId);
                }
            }
        } catch(Exception e) {
            // The row is already inserted by this point, so a failed estimate is only logged and
            // the reply still gives the request id.
            _logger.info("No wait time for RTT request " + requestId + ": " + e.getMessage());
        }
        // For example, request 42 with no matching queue answers "42:-1".
        writer.write(new CollabSessionClientResponse(OK,requestId + ":" + waitMinutes).getJson());
    }
}
