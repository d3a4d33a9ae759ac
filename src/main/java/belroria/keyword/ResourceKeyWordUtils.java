/*
 * Runs keyword matching against solutions stored in the database. One method tests an ad hoc
 * keyword line against solutions whose problem index matches a LIKE pattern and returns the hits.
 * The other rebuilds SOLUTION_RESOURCES book by book: for each solution it asks
 * ResourceKeyWordManager for resource matches, then rewrites that solution's rows and match
 * counts. Both take a connection from the configured data source and close it in a finally block.
 */
package belroria.keyword;

import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;

/** Solution Keyword/Resource utilities
 */
public class ResourceKeyWordUtils {
    /** Create list of solution that match keyword string
     * 
     * The keyword string is split on commas into separate sequences.
     *    
     * Note: problemIndex is used as a LIKE pattern.
     */
    public static List<KeyWordHit> getListOfSolutionMatches(String keyWordText, String problemIndex) 
    	throws Exception {
                
        ResourceKeyWordSet kwSet = new ResourceKeyWordSet();
        // The line is split once here, and the same sequences are reused for every row.
        kwSet.setKeyWordText(keyWordText);
        Connection conn = null;
        try {
            conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            PreparedStatement pStat = conn.prepareStatement("select PROBLEMINDEX, SOLUTIONXML from SOLUTIONS where problemindex like ?");
            pStat.setString(1, problemIndex);
            
            ResultSet rs = pStat.executeQuery();
            
            List<KeyWordHit> hits = new ArrayList<KeyWordHit>();
            
            while (rs.next()) {
                String id = rs.getString(1);
                String text = rs.getString(2);
                for (KeyWordSequence sequence : kwSet.getKeyWordSequences()) {
                    // Only the first matching sequence counts, so each solution appears at most
                    // once in the hits, tagged with that sequence's text.
                    if (sequence.containsKeyWord(text)) {
                        hits.add(new KeyWordHit(sequence.toString(),id));
                        break;
                    }
                }
            }
            return hits;
        } finally {
            // If getting the connection failed, conn is null and the close error is swallowed, so
            // the original exception propagates.
            try {conn.close();} catch(Exception e) {}
        }
    }
    
    public static void updateSolutionResourceTable()
    	throws Exception {
    	// Zero means every resource.
    	updateSolutionResourceTable(0);
    }
    public static void updateSolutionResourceTable(int resourceId)
    	throws Exception {
        
        BelroRiaLogger.logMessage("keyword", "Creating or updating SOLUTION_RESOURCES table (resource_id="+resourceId+")","");
        
        String sql= "select textcode from BOOKINFO order by textcode";
        SbRecordSet rsBooks = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
            .createRecordSet("", sql);

        Connection conn = null;
        
        conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
        try {
        PreparedStatement pHit = conn.prepareStatement("insert into SOLUTION_RESOURCES(problemindex, resource_id, keyword_sequence)values(?,?,?)");
        PreparedStatement pDel = conn.prepareStatement("delete  from SOLUTION_RESOURCES where problemindex = ?");
        PreparedStatement pDelOne = conn.prepareStatement("delete from SOLUTION_RESOURCES where problemindex = ? and resource_id = ?");
        PreparedStatement pSol = conn.prepareStatement("select SOLUTIONXML from SOLUTIONS where problemindex = ?");
        
        PreparedStatement pUp = conn.prepareStatement("update RESOURCE_KEYWORDS set match_count = match_count + 1 where resource_id = ?");
        PreparedStatement pUpSol = conn.prepareStatement("UPDATE SOLUTIONS set match_count = (select count(*) from SOLUTION_RESOURCES where problemindex = ?) where problemindex = ?");
        
        Statement stmt = conn.createStatement();
        // Counts are reset first because the loop only increments them; with a resourceId only
        // that resource's count is reset.
        if(resourceId > 0)
        	stmt.execute("UPDATE RESOURCE_KEYWORDS set match_count = 0 where resource_id = " + resourceId);
        else
        	stmt.execute("UPDATE RESOURCE_KEYWORDS set match_count = 0");
        
            int bookCount = rsBooks.getTotalRowCount();
        	for (int i = 0; i < bookCount ; i++) {
                String  booktitle = rsBooks.getRow(i).getString("textcode");
                
                System.out.println("Processing book: " + booktitle);
                // Textcode is used as a LIKE pattern; a new statement is prepared per book and
                // closed at the end of that book's loop.
                PreparedStatement pStat = conn.prepareStatement("select PROBLEMINDEX from SOLUTIONS where booktitle like ?");
                pStat.setString(1, booktitle);
                
                ResultSet rs = pStat.executeQuery();
                
                
                while (rs.next()) {
                    String id = rs.getString(1);
                    pSol.setString(1, id);
                    ResultSet rsSol = pSol.executeQuery();
                    // Only the first SOLUTIONXML row for the problem index is read.
                    rsSol.next();
                    String text = rsSol.getString(1);

                    // Passing resourceId restricts matching to that resource, and the list is
                    // capped at ResourceKeyWordManager.MAX_RESOURCES (35).
                    List<ResourceMatch> resources = ResourceKeyWordManager.getInstance().getResourcesFor(new ProblemID(id),text,resourceId);

                    // Old rows for the solution (of the one resource, if given) are removed before
                    // the new matches are inserted.
                    if (resourceId > 0) {
                        pDelOne.setString(1, id);
                        pDelOne.setInt(2, resourceId);
                        pDelOne.execute();
                    } else {
                        pDel.setString(1, id);
                        pDel.execute();
                    }
                    
                    int matchCount = 0;
                    for (ResourceMatch resMatch : resources) {
                        Resource res = resMatch.getResource();
                        pHit.setString(1, id);
                        pHit.setInt(2, res.getId());
                        pHit.setString(3, resMatch.getSequence().toString());
                        
                        pHit.execute();
                        
                        // Each inserted row adds one to the resource's match_count, so after the
                        // run each count equals the rows inserted for it since the reset.
                        pUp.setInt(1, res.getId());
                        pUp.execute();
                        
                        matchCount++;
                    }
                    // update count of matches stored with this solution
                    pUpSol.setString(1, id);
                    // The problem index is bound twice, for the count subquery and the target row;
                    // the count includes rows of other resources left in place during a
                    // single-resource run.
                    pUpSol.setString(2, id);
                    pUpSol.execute();
                }
                rs.close();
                pStat.close();
            }
        } catch(Exception e) {
            // Failures are logged and not rethrown, so the method returns normally after a partial
            // update and still logs the final message.
            BelroRiaLogger.logMessage(e, "Error creating keyword match table");
        } finally {
            try {conn.close();} catch(Exception e) {}
        }
        
        BelroRiaLogger.logMessage("keyword", "SOLUTION_RESOURCES has been updated","");        
    }
}
