/*
 * One-off batch job that turns legacy video-type subscriber rows into per-service records. doIt
 * scans SUBSCRIBERS rows with TYPE 'V', newest expiry first, and loads each subscriber. It picks
 * service definitions from the subscriber type. Each record copies status, expiry, referrer and
 * creation date from the scanned row and goes to addService with a PurchasePlan named for its
 * service type. For a 'V' subscriber that shares a student email with a non-video row, the 'V' row
 * is deleted and its services go to that other subscriber. main runs doIt once and then exits the
 * JVM.
 */
package belroria.subscriber.service;

import belroria.BelroRiaException;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class HmServiceFixup {
    /**
     * Finds a non-video SUBSCRIBERS row whose student_email equals the given address; only the
     * first match is used.
     */
    private static final String SELECT_NON_VIDEO_SUBSCRIBER_BY_STUDENT_EMAIL="select id from SUBSCRIBERS where student_email = ? and TYPE <> 'V'";
    
    /**
     * One pooled connection serves the outer scan and the nested lookup and delete, and the outer
     * ResultSet stays open while those run. Any exception, including a missing service definition,
     * ends the whole run at the current row, and rows handled before it stay changed.
     */
    private static void doIt() throws Exception {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = HMConnectionPool.getConnection(); 
            stmt  = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select ID, status, payment_method, date_expire, referrer, date_created from SUBSCRIBERS "+
                    "WHERE TYPE = 'V' order by date_expire desc");
            while(rs.next()) {
                String id = rs.getString(1);
                BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
                        
                System.out.println("Writting sub: " + id);
                String subType = sub.getSubscriberType();
                // A null type becomes the empty string, so it falls through to the final else
                // branch and gets the single-student solutions service.
                if(subType==null) subType="";
                // Mapping by subscriber type: 'ST' gets solutions_school_one_year; 'V' and 'VS'
                // get videos_one_year, and 'VS' also gets solutions_single_student_one_year; any
                // other value gets solutions_single_student_one_year alone.
                if(subType.equals("ST")) {
                    // service type: TYPE_SERVICE_SOLUTION
                    String serviceName = "solutions_school_one_year";
                    HmService serviceDef = HmServiceManager.getInstance().getServiceDefinition(serviceName);
                    BelroRiaSubscriberService solutionService = new BelroRiaSubscriberService();
                    solutionService.setService(serviceDef);

                    // Result columns used for every record are 2 status, 4 date_expire, 5 referrer
                    // and 6 date_created.
                    solutionService.setStatus(rs.getString(2));
                    solutionService.setDateExpire(rs.getDate(4));
                    solutionService.setReferrer(rs.getString(5));
                    solutionService.setDateCreated(rs.getDate(6));
                    
                    PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_SOLUTION");
                    sub.addService(solutionService,plan);
                }
                else if(subType.equals("V")) {                
                    PreparedStatement stmtCheck=null;
                    // before we make this subscriber, look to see if we already have a matching parent record
                    ResultSet rs1=null;PreparedStatement ps=null;
                    try {
                        ps = conn
                                .prepareStatement(SELECT_NON_VIDEO_SUBSCRIBER_BY_STUDENT_EMAIL);
                        ps.setString(1,sub.getEmail());
                        rs1 = ps.executeQuery();
                        // When a matching parent exists, the 'V' row is removed and sub switches
                        // to the parent, so the video service below is added to the parent rather
                        // than to the 'V' record.
                        if(rs1.next()) {
                            BelroRiaSubscriber subParent = BelroRiaSubscriberManager.findSubscriber(rs1.getString(1));
                            stmtCheck = conn.prepareStatement("delete from SUBSCRIBERS where id = ?");
                            stmtCheck.setString(1, sub.getId());
                            int count=stmtCheck.executeUpdate();
                            // Anything other than exactly one deleted row aborts the run, because
                            // the exception propagates out of doIt.
                            if(count != 1) throw new BelroRiaException("Could not remove 'V' base record");
                            sub = subParent;
                        }
                    }
                    finally {
                        // Both statements are released on every path, including when the delete
                        // check throws.
                        SqlUtilities.releaseResources(rs1,ps, null);
                        SqlUtilities.releaseResources(null,stmtCheck, null);
                    }
                    
                    // service type: TYPE_SERVICE_VIDEO
                    String serviceName = "videos_one_year";
                    HmService serviceDef = HmServiceManager.getInstance().getServiceDefinition(serviceName);
                    BelroRiaSubscriberService videoService = new BelroRiaSubscriberService();
                    videoService.setService(serviceDef);                    
                    videoService.setStatus(rs.getString(2));
                    videoService.setDateExpire(rs.getDate(4));
                    videoService.setReferrer(rs.getString(5));
                    videoService.setDateCreated(rs.getDate(6));
                    
                    PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_VIDEO");
                    sub.addService(videoService,plan);
                }
                else if(subType.equals("VS")) {
                    // service type: TYPE_SERVICE_VIDEO
                    String serviceName = "videos_one_year";
                    HmService serviceDef = HmServiceManager.getInstance().getServiceDefinition(serviceName);
                    BelroRiaSubscriberService videoService = new BelroRiaSubscriberService();
                    videoService.setService(serviceDef);                    
                    videoService.setStatus(rs.getString(2));
                    videoService.setDateExpire(rs.getDate(4));
                    videoService.setReferrer(rs.getString(5));
                    videoService.setDateCreated(rs.getDate(6));
                    
                    // service type: TYPE_SERVICE_SOLUTION
                    serviceName = "solutions_single_student_one_year";
                    serviceDef = HmServiceManager.getInstance().getServiceDefinition(serviceName);
                    BelroRiaSubscriberService solutionService = new BelroRiaSubscriberService();
                    solutionService.setService(serviceDef);
                    
                    solutionService.setStatus(rs.getString(2));
                    solutionService.setDateExpire(rs.getDate(4));
                    solutionService.setReferrer(rs.getString(5));
                    solutionService.setDateCreated(rs.getDate(6));
                    

                    PurchasePlan planS = new PurchasePlan("TYPE_SERVICE_SOLUTION");
                    PurchasePlan planV = new PurchasePlan("TYPE_SERVICE_VIDEO");
                    // Solution is added before video, and each call gets its own plan object.
                    sub.addService(solutionService,planS);
                    sub.addService(videoService,planV);
                }
                else {
                    // service type: TYPE_SERVICE_SOLUTION
                    String serviceName = "solutions_single_student_one_year";
                    HmService serviceDef = HmServiceManager.getInstance().getServiceDefinition(serviceName);
                    BelroRiaSubscriberService solutionService = new BelroRiaSubscriberService();
                    solutionService.setService(serviceDef);
                    
                    solutionService.setStatus(rs.getString(2));
                    solutionService.setDateExpire(rs.getDate(4));
                    solutionService.setReferrer(rs.getString(5));
                    solutionService.setDateCreated(rs.getDate(6));
                    
                    PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_SOLUTION");
                    sub.addService(solutionService,plan);
                }
            }
        }
        finally {
            SqlUtilities.releaseResources(null,stmt, conn);
        }
    }
    
    /**
     * Errors are printed and still followed by COMPLETE and a zero exit status, so the exit code
     * does not show whether the run stopped early.
     */
    public static void main(String as[]) {
        try {
            doIt();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        System.out.println("COMPLETE");
        System.exit(0);
    }
}
