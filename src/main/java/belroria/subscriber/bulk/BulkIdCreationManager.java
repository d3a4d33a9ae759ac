/*
 * Turns one BULK_ID_SETUP row into a run of numbered subscriber accounts. createBulkIds loads the
 * row through BulkId, wraps its fields in a zero-price PurchasePlanDef and PurchasePlan, and hands
 * the id range to createAccounts. checkForConflicts does the same load but only tests whether any
 * generated id already exists in SUBSCRIBERS. Both build their ids with createIds and stage them
 * in a scratch table that is dropped and recreated on every call, so each call replaces whatever
 * an earlier call left there. Failures reach callers as BelroRiaException.
 */
package belroria.subscriber.bulk;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.PurchasePlanDef;
import belroria.subscriber.service.BelroRiaSubscriberService;
import belroria.subscriber.service.BelroRiaSubscriberServiceFactory;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class BulkIdCreationManager  {
    

    public BulkIdCreationManager() {
    }
    

    /**
     * Returns the number of staged rows reported inserted. The BulkId constructor rejects a
     * non-numeric bid, a missing row, or a start greater than end before anything is written. The
     * plan name (BULK_ plus the stored bid) goes in as planType, and the prefix goes in as the id
     * template; status A is fixed for every account and its services.
     */
    public static int createBulkIds(String bid) throws Exception {
        
        BulkId bi = new BulkId(bid);
        
        PurchasePlanDef pDef = new PurchasePlanDef("BULK_" + bi.getBid(), bi
                .getComments(), bi.getStudentEmail(), bi.getPrefix(), 0.0, bi.getDateExpire(),
                bi.getSchoolType(), bi.getZip());

        PurchasePlan plan = new PurchasePlan(pDef);

        return createAccounts(plan, bi.getNumToCreate(), bi.getStart(), bi.getPrefix(), bi
                .getType(), "A", plan.getName(), bi.getStudentEmail(), bi.getComments(), bi.getResponsibleName());
    }
    
    
    /**
     * Returns how many ids the range covers when none of them exists in SUBSCRIBERS yet, and
     * throws otherwise; it writes only to its own scratch table. Here the plan name is built from
     * the bid text as passed in, not from the stored number.
     */
    public static int checkForConflicts(String bid) throws Exception {
        
        BulkId bi = new BulkId(bid);
        
        PurchasePlanDef pDef = new PurchasePlanDef("BULK_" + bid, bi
                .getComments(), bi.getStudentEmail(), bi.getPrefix(), 0.0, bi.getDateExpire(),
                bi.getSchoolType(), bi.getZip());
        
       new PurchasePlan(pDef);
        
        String[] ids = createIds(bi.getPrefix(), bi.getStart(),bi.getNumToCreate());

        Connection conn = null;
        PreparedStatement ps = null;
        Statement st = null;

        try {            
            conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            
            ps = conn.prepareStatement("insert into BULK_ID_SETUP_TEMP(id)values(?)");
            st = conn.createStatement();
            
            // The scratch table is rebuilt on each call so that ids from an earlier check never
            // count against this one.
            st.execute("DROP TABLE IF EXISTS BULK_ID_SETUP_TEMP");
            st.execute("CREATE TABLE BULK_ID_SETUP_TEMP(id varchar(50))" + "DEFAULT CHARACTER SET latin1 COLLATE latin1_swedish_ci;");

            int startNum = bi.getStart();
            int numToCreate = bi.getNumToCreate();
            // c indexes ids from 0 while i walks the range, and both take numToCreate steps; for
            // example, start 100 and end 104 give getNumToCreate 104 - 100 + 1 = 5, so there are
            // five inserts with i running from 100 to 104.
            for (int c = 0, i = startNum; i < startNum + numToCreate; i++, c++) {
    
                ps.setString(1, ids[c]);
                int effected = ps.executeUpdate();                    
                // A zero update count is only logged; the loop goes on, and that id is left out of
                // the check.
                if (effected == 0) {
                    SbLogger.postMessage("Error adding temp record");
                }
            }

            
            String sql = "SELECT COUNT(*) FROM SUBSCRIBERS where id in (select id from BULK_ID_SETUP_TEMP)";
            
            ResultSet rs2 = st.executeQuery(sql);

            int dups = 0;
            if (rs2.next()) {
                dups = rs2.getInt(1);

                // Any existing subscriber with a generated id fails the check with the count in
                // the message, and the catch below rewraps it as a BelroRiaException.
                if (dups > 0) {
                    throw new Exception("Conflicts found (" + dups + ")");
                }
                
            }


            return numToCreate;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error creating accounts");
        } finally {
            // The plain statement is released without the connection, which is released together
            // with the prepared statement on the next line.
            SqlUtilities.releaseResources(null, st, null);
            SqlUtilities.releaseResources(null, ps, conn);
        }
    }

    
    /**
     * Produces numToCreate ids in ascending counter order. Each id is the prefix with the $$$
     * marker appended, with replaceSubString asked to put the decimal counter in place of the
     * marker. A numToCreate of zero yields an empty array, and a negative one makes the array
     * allocation throw NegativeArraySizeException.
     */
    public static String [] createIds(String prefix, int startNum, int numToCreate) {
        
        String[] ids = new String[numToCreate];

        int c = 0;
        for (int i = startNum; i < startNum + numToCreate; i++) {
            String id = SbUtilities.replaceSubString(prefix
                    + "$$$", "$$$", Integer.toString(i));
            ids[c] = id;
            c++;
        }

        return ids;
    }

    /**
     * Stages every account in SUBSCRIBERS_TEMP, checks the whole batch for existing ids, and only
     * then copies it into SUBSCRIBERS and attaches services. A conflict therefore stops the run
     * before SUBSCRIBERS receives any row. Returns the count of staged inserts that reported a
     * row.
     */
    public static int createAccounts(PurchasePlan plan, int numToCreate, 
            int startNum,
            String template, String type, String status, String planType,
            String email, String comments, String responsibleName) throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        Statement st = null;

        try {            
            conn = HMConnectionPool.getConnection();
            
            st = conn.createStatement();
            st.execute("DROP TABLE IF EXISTS SUBSCRIBERS_TEMP");
            // WHERE 1 = 2 matches no row, so this copies the SUBSCRIBERS columns with no data; the
            // later INSERT ... SELECT * relies on that identical column layout.
            st.execute("CREATE TABLE SUBSCRIBERS_TEMP AS SELECT * FROM SUBSCRIBERS WHERE 1 = 2;");
            
            String sql = "insert into SUBSCRIBERS_TEMP(id, password"
                    + ",date_created, type, status, comments, student_email, responsible_email,responsible_name"
                    + ",student_zip, school_type)"
                    + "values(?,?,?,?,?,?,?,?,?,?,?)";

            ps = conn.prepareStatement(sql);
            String[] ids = createIds(template, startNum, numToCreate);
            int added = 0;
            
            // insert into temp table
            for (int c = 0; c < ids.length; c++) {
                String id = ids[c];
                ps.setString(1, id);
                // Each new account's password starts out equal to its id.
                ps.setString(2, id);
                // Each row is stamped with the date taken at its own insert.
                ps.setDate(3, new java.sql.Date(new java.util.Date().getTime()));
                ps.setString(4, type);
                ps.setString(5, status);
                ps.setString(6, comments);
                ps.setString(7, email);
                // The single email argument fills both the student and the responsible email
                // columns.
                ps.setString(8, email);
                ps.setString(9, responsibleName);
                // Zip and school type come from the plan definition, not from the method
                // arguments.
                ps.setString(10, plan.getPurchasePlanDef().getZip());
                ps.setString(11, plan.getPurchasePlanDef().getSchoolType());
                
                int effected = ps.executeUpdate();
                if (effected == 0) {
                    SbLogger.postMessage("Error creating new account");
                } else {
                    added++;
                }
            }

            
            // conflicts?
            sql = "SELECT COUNT(*) FROM SUBSCRIBERS where id in (select id from SUBSCRIBERS_TEMP)";
            
            ResultSet rs2 = st.executeQuery(sql);

            int dups = 0;
            if (rs2.next()) {
                dups = rs2.getInt(1);

                if (dups > 0) {
                    // Throwing here skips the copy into SUBSCRIBERS below, so the staged rows stay
                    // only in the scratch table.
                    throw new Exception("Conflicts found (" + dups + ")");
                }
                
            }
            
            // commit to subscribers
            st.execute("INSERT INTO SUBSCRIBERS SELECT * FROM SUBSCRIBERS_TEMP");
            
            // apply services
            ResultSet rs3 = st.executeQuery("select ID from SUBSCRIBERS_TEMP");
            // Runs once per staged row, so every new subscriber gets a solution service and a
            // video_school service. Both services expire at the plan's expiration and carry the
            // same status as the account.
            while(rs3.next()) {
                String id = rs3.getString("id");
                BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
                BelroRiaSubscriberService solService = BelroRiaSubscriberServiceFactory
                        .create("solution");
                solService.setDateExpire(new Date(plan.getExpiration().getTime()));
                solService.setStatus(status);
                sub.addService(solService, new PurchasePlan("TYPE_SERVICE_SOLUTION"));

                BelroRiaSubscriberService vidService = BelroRiaSubscriberServiceFactory.create("video_school");
                vidService.setDateExpire(new Date(plan.getExpiration().getTime()));
                vidService.setStatus(status);
                sub.addService(vidService, new PurchasePlan("TYPE_SERVICE_VIDEO_SCHOOL"));
            }


            return added;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error creating accounts");
        } finally {
            SqlUtilities.releaseResources(null, st, null);
            SqlUtilities.releaseResources(null, ps, conn);
        }
        
    }

    
    
}
