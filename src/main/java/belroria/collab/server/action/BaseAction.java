/*
 * Base for collab actions, supplying the system-message prefix and a poll query that reports which
 * other sessions of a client have new messages. checkForNewMessages takes the caller's last update
 * time and queries RT_SESSION_MESSAGES joined to RT_SESSION. It returns the sessions found
 * together with the time the caller should pass next.
 */
package belroria.collab.server.action;

import belroria.collab.CollabMessage;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabMessages;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.logger.SbLogger;
import sb.util.SbException;

public abstract class BaseAction implements CollabServerAction {

    public static Logger _logger =LoggerFactory.getLogger(AskAction.class);
    
    /**
     * The userName argument is not used; for example, "Has just connected!" becomes "$SYS$Has just
     * connected!".
     */
    public static String makeSysMessage(String userName,String msg) {
        msg = "$SYS$" + msg;
        return msg;
    }
    
    /**
     * Check for any sessions of this client with messages added since 'lastUpdate'
     */
    String CHECK_FOR_NEW_MSGS_SQL = "select s.sid, max(m.message_time) from RT_SESSION_MESSAGES m " +
            "INNER JOIN RT_SESSION s ON s.sid = m.sid " +
            "where s.client_id = ? " + 
            "  and s.sid != ? " +
            "  and message_time > ? " +
            "group by s.sid";    
    /**
     * Returns one CollabMessage for each other session of the client that has messages newer than
     * lastUpdate, each carrying only the sid, plus the next lastUpdate to use.
     */
    protected CollabMessages checkForNewMessages(CollabMessageMainPropertyParser messageProperties,long lastUpdate) throws SbException {
    
        Connection conn=null;
        PreparedStatement ps=null;
        ResultSet rs=null;
        
        
        CollabMessages collabMessages = new CollabMessages();
        // A lastUpdate of 0 marks the first call: no query runs and the current time is returned
        // as the starting point.
        long newLastUpdate = lastUpdate != 0 ? lastUpdate : System.currentTimeMillis();
        
        try {
            if(lastUpdate != 0) {
                // create message for each with current time set
                List<CollabMessage> messList=new ArrayList<CollabMessage>();
                long maxUpdate=0;
                conn = HMConnectionPool.getConnection();
                ps = conn.prepareStatement(CHECK_FOR_NEW_MSGS_SQL);
                ps.setString(1,messageProperties.getClientId());
                // The tutor id is bound to the "s.sid != ?" slot, so the session it names is left
                // out of the results.
                ps.setInt(2,messageProperties.getTutorId());
                ps.setTimestamp(3,new Timestamp(lastUpdate));
                rs = ps.executeQuery();
                while(rs.next()) {
                    CollabMessage collabMessage=new CollabMessage(null,rs.getLong(1),null);
                    messList.add(collabMessage);
                    long updateTime = rs.getTimestamp(2).getTime();
                    if(updateTime > maxUpdate) {
                        maxUpdate = updateTime;
                    }
                }
                collabMessages.setMessages(messList);
                // Keeps the later of lastUpdate and the newest message found. For example,
                // lastUpdate 1000 with session maxima 1500 and 1200 returns 1500.
                if(maxUpdate > newLastUpdate) {
                    newLastUpdate = maxUpdate;
                }
            }
        }
        catch(Exception e) {
            // Errors are only logged. If the query fails, no message list is set and the caller's
            // lastUpdate comes back unchanged.
            SbLogger.postMessage(e);
        }
        finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }
        
        collabMessages.setLastUpdate(newLastUpdate);
        
        return collabMessages;
    }    
}
