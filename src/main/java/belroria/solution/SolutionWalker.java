/*
 * Rebuilds a SOLUTION_INFO summary table with one row per active solution. The constructor does
 * all the work: it drops and recreates the table, then walks each distinct book title that does
 * not contain CPM. For each of that book's active solutions it loads the Solution, counts its step
 * units by type, and inserts one row through a single reused prepared statement. Any failure
 * aborts the whole run as an SbException. main runs it standalone and then exits.
 */
package belroria.solution;

import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;
import belroria.SolutionManager;
import belroria.StepUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbUtilities;

public class SolutionWalker
{
    DataSource _source;
    /**
     * Prepared once on the same connection and re-executed for every solution; it is closed in the
     * finally block of the constructor.
     */
    PreparedStatement _prepSt;
    Logger _logger = LoggerFactory.getLogger(SolutionWalker.class);

    public SolutionWalker() throws SbException
    {
        Connection conn = null;
        Statement stm = null;
        try
        {
            _source = BelroRiaProperties.getInstance().getDataSourceObject();           
            String insertSql = "INSERT INTO SOLUTION_INFO" + 
                               "(problemindex, compiler_version, xml_length, step_count, hint_count, question_count, proof_count)" +
                               "VALUES(?,?,?,?,?,?,?)";
            conn = _source.getConnection();
            // The statement is prepared before the table is dropped and recreated, and it is only
            // executed after the CREATE succeeds.
            _prepSt = conn.prepareStatement(insertSql);

            stm = conn.createStatement();
            try 
            {
                stm.executeUpdate("DROP TABLE SOLUTION_INFO");
            }
            catch (Exception e) 
            {
                // table may not exist yet
            }
            
            // The column order here matches the placeholder order of the insert above. Because
            // problemindex is the primary key, a duplicate index makes the insert throw and ends
            // the run.
            String createSql = "CREATE TABLE SOLUTION_INFO( "+
                                "problemindex varchar(100) PRIMARY KEY, " +
                                "compiler_version varchar(50), " +
                                "xml_length integer, " +
                                " step_count integer, " +
                                "hint_count integer, " +
                                "question_count integer, " +
                                "proof_count integer" +
                               ")";
            
            System.out.println(createSql);
            stm.executeUpdate(createSql);

            
            // The pattern excludes any title containing CPM anywhere, not only as a prefix.
            String sSQL = "select DISTINCT BOOKTITLE FROM SOLUTIONS WHERE BOOKTITLE NOT LIKE '%CPM%'";
            
            SbRecordSet rsB = _source.getSbDBConnection().createRecordSet("", sSQL);
            for(int iB=0;iB<rsB.getTotalRowCount();iB++)
            {
                String sBook = (String)rsB.getColumnValue(iB,"BOOKTITLE");
                // quotes are doubled so the title stays a single SQL literal
                String sBookLiteral = sBook == null ? null : sBook.replace("'", "''");
              // The length column is unnamed and is read by position below, so the select list
              // order must stay as it is.
              sSQL = "select PROBLEMINDEX, length(SOLUTIONXML) FROM SOLUTIONS S WHERE "+
                    "BOOKTITLE = '"+sBookLiteral+"' AND ACTIVE = 1";  
              
                SbRecordSet rs = _source.getSbDBConnection().createRecordSet("", sSQL);
                _logger.info("Processing '"+rs.getTotalRowCount()+"' from '"+ sBook + "'");              
                int rowCount = rs.getTotalRowCount();
                for (int i = 0; i < rowCount; i++)
                {
                    SbRecordSetRow row = rs.getRow(i);
                    String sID = row.getString("PROBLEMINDEX");
                    // Reads the second selected column, the XML length, converted to an int by
                    // SbUtilities.getInt.
                    int xml_length = SbUtilities.getInt(row.getColumnValue(1));
                    
                    Solution solution = SolutionManager.getSolution(sID);
                    String compilerVersion = solution.getInputter().getCompilerVersion();
                    int step_count = 0;
                    int hint_count = 0;
                    int question_count = 0;
                    int proof_count = 0;
                    
                    StepUnit[] stepUnits = solution.getStepUnits();
                    int unitCount = stepUnits.length;
                    // Each unit adds to exactly one counter. For example, types step, step, hint
                    // and proofstep give step_count 2, hint_count 1 and proof_count 1.
                    for (int unitIndex = 0; unitIndex < unitCount; unitIndex++)
                    {
                        String type = stepUnits[unitIndex].getType();
                        // type.equals is called on the returned type, so a null type throws and
                        // aborts the run through the outer catch.
                        if(type.equals("question"))
                        {
                            question_count++;
                        }
                        else if(type.equals("step"))
                        {
                            step_count++;
                        }
                        else if(type.equals("hint"))
                        {
                            hint_count++;
                        }
                        else if(type.equals("proofstep"))
                        {
                            proof_count++;
                        }
                        else
                        {
                            // Unknown types are logged and not counted in any column.
                            BelroRiaLogger.logMessage("solution_walker", "unknown step type: '"+type+"'", "");
                        }
                    }
                    
                    // Parameter positions follow the insert column list, so hint_count goes to 5
                    // and question_count to 6, not in the order the counters were declared.
                    _prepSt.setString(1, sID);
                    _prepSt.setString(2, compilerVersion);
                    _prepSt.setInt(3, xml_length);
                    _prepSt.setInt(4, step_count);
                    _prepSt.setInt(5, hint_count);
                    _prepSt.setInt(6, question_count);
                    _prepSt.setInt(7, proof_count);
                    _prepSt.execute();
               }
            }
        }
        catch (Exception e)
        {
            // Every checked or runtime failure is wrapped under the same message, with the cause
            // kept.
            throw new SbException(e, "Error creating Solution Checker object");
        }
        finally
        {
            // The statements are released before the connection they came from.
            closeQuietly(stm);
            closeQuietly(_prepSt);
            closeQuietly(conn);
        }
        _logger.info("SolutionWalker complete");
    }

    /**
     * Lets cleanup of one resource fail without stopping cleanup of the rest or hiding the
     * original exception.
     */
    private static void closeQuietly(AutoCloseable resource)
    {
        if (resource == null)
        {
            return;
        }
        try
        {
            resource.close();
        }
        catch (Exception e)
        {
            // nothing more can be done while releasing
        }
    }

    public static void main(String[] args)
    {
        try
        {
            SbUtilities.isStandAlone(true);
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
            
            new SolutionWalker();
            
            System.out.println("Complete!!");
        }
        catch (Exception e)
        {
            SbLogger.postMessage(e);
        }
        // The exit status is zero whether or not the walk failed; failures are only reported
        // through SbLogger.
        System.exit(0);
    }
}
