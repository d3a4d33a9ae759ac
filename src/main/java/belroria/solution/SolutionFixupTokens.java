/*
 * Rewrites the solution XML of each active problem in every book whose title starts with a given
 * prefix, swapping known tokens for newer markup, then regenerates that problem's static
 * index.html. The constructor does the whole run: it lists matching titles, then each title's
 * active problem indexes, reads each row's XML through one prepared query, passes it to
 * doTokenReplacements, and stores any changed XML through a prepared update on a second connection
 * before rewriting the page. Rows whose XML comes back unchanged are neither updated nor
 * rewritten. The main method reads the book prefix from the command line and starts the run.
 */
package belroria.solution;

import belroria.BelroRiaProperties;
import belroria.SolutionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** Replaces all the tokens with newer versions.
 * in their XML.
 *
 */
public class SolutionFixupTokens {

    /**
     * Data source that supplies both JDBC connections and the record-set connection used to list
     * titles and problem indexes.
     */
    DataSource _source;
    /**
     * Update of SOLUTIONXML by PROBLEMINDEX, prepared once on its own connection, reused for every
     * changed row and closed in the finally block.
     */
    PreparedStatement _prepSt;
    /**
     * Read of one row's SOLUTIONXML by PROBLEMINDEX, prepared once on a second connection and
     * reused for every problem.
     */
    PreparedStatement _prepQry;
    
    /**
     * Number of problems whose update and page write both returned without an exception; drives
     * the progress line every 1000 problems.
     */
    int _count;
    
    /**
     * Performs the entire fixup during construction. Any failure outside the per-problem update
     * block ends the run and is rethrown as SbException after both statements and connections are
     * closed. Example: book "cpm" processes every title starting with "cpm".
     */
    public SolutionFixupTokens(String book) throws SbException {
        
        // Declared outside the try so the finally block can close them even when preparing a
        // statement fails.
        Connection updCon = null;
        Connection qryCon = null;
        try {
        	System.out.println("Fixing tokens for: " + book);
            // Root folder under which each solution's static index.html is rewritten.
            String basePath = BelroRiaProperties.getInstance().getSoulutionImageDir();
            
            _source = BelroRiaProperties.getInstance().getDataSourceObject();
            updCon = _source.getConnection();
            _prepSt = updCon.prepareStatement("UPDATE SOLUTIONS SET SOLUTIONXML = ? WHERE PROBLEMINDEX = ?");
            qryCon = _source.getConnection();
            _prepQry = qryCon.prepareStatement("SELECT SOLUTIONXML FROM SOLUTIONS WHERE PROBLEMINDEX = ?");
            
            // Prefix match: the book value has its single quotes doubled and is followed by %, so
            // "cpm" matches both "cpm" and "cpmAlgebra"; DISTINCT lists each title once and ORDER
            // BY processes titles alphabetically.
            String sSQL = "select DISTINCT BOOKTITLE FROM SOLUTIONS WHERE BOOKTITLE LIKE '" + escapeSql(book) + "%' ORDER BY BOOKTITLE";
            
            SbRecordSet rsB = _source.getSbDBConnection().createRecordSet("",sSQL);            
            for (int iB=0; iB < rsB.getTotalRowCount(); iB++) {

               	String sBook = (String)rsB.getColumnValue(iB,"BOOKTITLE");
               	System.out.println("** updating book: " + sBook);
               	// Only rows with ACTIVE = 1 are fixed; inactive solutions keep their old tokens.
               	sSQL =  "select PROBLEMINDEX FROM SOLUTIONS S WHERE BOOKTITLE = '" + escapeSql(sBook) + "' AND ACTIVE = 1";
               
               	SbRecordSet rs = _source.getSbDBConnection().createRecordSet("",sSQL);
            	int t = rs.getTotalRowCount();
            	
            	for(int i=0;i<t;i++) {

            		SbRecordSetRow row = rs.getRow(i);
               
            		String sID   = row.getString("PROBLEMINDEX");
               
            		// The XML is fetched through the prepared query for each problem rather than
            		// in the listing query above.
            		_prepQry.setString(1,sID);
            		ResultSet rsXML = _prepQry.executeQuery();
               
            		// A missing row is reported and skipped; the loop moves on to the next problem
            		// index.
            		if (rsXML.next() == false) {
            			System.out.println("ERROR: Could not get XML for " + sID);
            		} else {
            			String sXML = rsXML.getString(1);
               
            			boolean isCPM = false;
				
            			// Titles starting with "cpm" in any letter case use column 2 of the table,
            			// others column 1; for example "CPM Geometry" turns alphaSign into
            			// "&alpha;" while other books get "<i>&alpha;</i>".
            			if (sBook.toLowerCase().startsWith("cpm")) {
            				isCPM = true;
            			}
				
            			System.out.println(sID);
            			String sNewXML = doTokenReplacements(isCPM, sXML);
            			// null means no token changed, so nothing is written to the database or to
            			// disk for this problem.
            			if(sNewXML != null) {
				
            				_prepSt.setString(1,sNewXML);
            				_prepSt.setString(2,sID);
            				// Failures here are logged per problem so one bad row or file does not
            				// stop the run.
            				try {
               
            					int updated = _prepSt.executeUpdate();
            					// PROBLEMINDEX is expected to match one row; any other count is
            					// reported, but the static page is still rewritten.
            					if(updated != 1) {
            						System.out.println("** Error updating solution");
            					}
	               
            					// now rewrite static file
            					Solution solution = SolutionManager.getSolution(sID);
            					// The page is regenerated only after the update has executed for
            					// this problem.
            					String html = solution.getProcessedHTML();
	               
            					// With base "/img", path "b1" and id "p7", this writes
            					// "/img/b1/p7/index.html".
            					String path = basePath + "/"+ solution.getSolutionPath() + "/";
            					SbFile sf = new SbFile(path + sID + "/index.html");
            					sf.setFileContents(html);
            					sf.writeFileOut();
	               
            					// Counted only after both the update and the file write have
            					// returned.
            					_count++;
            					if(_count % 1000 == 0) {
            						System.out.println("** Updated: " + _count);
            					}
            				}
            				catch(Exception se) {
            					SbLogger.postMessage(se);
            				}
            			}
            		}
            	}
            }
           
        }
        catch(Exception e) {
            // Every failure outside the per-problem block, including SQL errors while reading XML,
            // surfaces as this one SbException.
            throw new SbException(e, "Error creating Solution Checker object");
        }
        finally {
            // Closing each statement also closes its last result set.
            closeQuietly(_prepQry, qryCon);
            // Each call tolerates nulls, so a failure partway through setup still closes whatever
            // had been opened.
            closeQuietly(_prepSt, updCon);
        }
        
    }
    
    /** Closes the statement and then the connection, logging any error */
    private static void closeQuietly(PreparedStatement ps, Connection con) {
    	// Separate try blocks so a failing statement close does not prevent the connection close.
    	try {
    		if (ps != null) {
    			ps.close();
    		}
    	} catch (SQLException e) {
    		SbLogger.postMessage(e);
    	}
    	try {
    		if (con != null) {
    			con.close();
    		}
    	} catch (SQLException e) {
    		SbLogger.postMessage(e);
    	}
    }
    
    /** Doubles single quotes so the value can be placed inside a SQL string literal */
    private static String escapeSql(String value) {
    	// Null passes through as null; for example "O'Neil" becomes "O''Neil".
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Applies every row of _tokenReplacements in table order, each pass working on the output of
     * the previous one, and prints each token that actually changed something. Column 0 is the
     * token searched for; replaceIndex selects column 1 for other books or column 2 for cpm books.
     * Returns the new XML, or null when the result equals the input.
     */
    private String doTokenReplacements(boolean isCPM, String xml)    throws Exception {
    	
    	String newXML = xml;
    	int replaceIndex = -1;

    	if(isCPM) {
    		replaceIndex = 2;
    	}
    	else {
    		replaceIndex = 1;
    	}

    	int t= _tokenReplacements.length;
    	for(int i=0;i < t;i++) {
    		String changeXML  = SbUtilities.replaceSubString(newXML,_tokenReplacements[i][0],_tokenReplacements[i][replaceIndex]);
    		// Only changing passes are printed, so the output lists just the tokens found in this
    		// solution.
    		if(!changeXML.equals(newXML)) {
    			System.out.println("  " + _tokenReplacements[i][0] +  " -> " + _tokenReplacements[i][replaceIndex]);
    			newXML = changeXML;
    		}
    	}

    	
    	// Null tells the caller the input was unchanged. Many rows replace a token with the same
    	// token plus an align attribute; since "<belroria:token=timesSign align=middle/>" no
    	// longer contains "<belroria:token=timesSign/>", a second run over already fixed XML makes
    	// no change for that row.
    	if(newXML.equals(xml)) {
    		return null;
    	}
    	return newXML;
    }
    
    /**
     * Reads the book prefix option, defaulting to "%", which yields the LIKE pattern "%%" and so
     * selects every title. Exits with status 0 only after the constructor returns; on failure the
     * exception is only logged.
     */
    public static void main(String args[]) {

    	try {
            SbUtilities.addOptions(args);

            String book =  SbUtilities.getOption("%","book");
            
            // Standalone mode and the verbose listener are set before the constructor so they
            // apply to the whole run.
            SbUtilities.isStandAlone(true);
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
            
            new SolutionFixupTokens(book);

            System.out.println("Complete!!");
            System.exit(0);

        }
        catch(Exception e) {
            SbLogger.postMessage(e);
        }
        
        
    }
    
    
    /**
     * Each row is {token, replacement for other books, replacement for cpm books}, applied in this
     * order. Lowercase Greek letters are italicised only in the other-books column, while symbol
     * tokens receive the same align attribute in both columns.
     */
    String _tokenReplacements[][] = {
    		{"<belroria:token=alphaSign/>",				"<i>&alpha;</i>",		"&alpha;",		},
            {"<belroria:token=betaSign/>",				"<i>&beta;</i>",		"&beta;",		},
            {"<belroria:token=gammaSign/>",				"<belroria:token=gammaSign align=middle/>",				"<belroria:token=gammaSign align=middle/>",		},
            {"<belroria:token=capgammaSign/>",			"&Gamma;",				"&Gamma;",		},
            {"<belroria:token=deltaSign/>",				"<i>&delta;</i>",		"&delta;",		},
            {"<belroria:token=capdeltaSign/>",			"&Delta;",				"&Delta;",		},
            {"<belroria:token=epsilonSign/>",			"<i>&epsilon;</i>",		"&epsilon;",		},
            {"<belroria:token=zetaSign/>",				"<i>&zeta;</i>",		"&zeta;",		},
            {"<belroria:token=etaSign/>",				"<i>&eta;</i>",			"&eta;",		},
            {"<belroria:token=thetaSign/>",				"<i>&theta;</i>",		"&theta;",		},
            {"<belroria:token=capthetaSign/>",			"&Theta;",				"&Theta;",		},
            {"<belroria:token=iotaSign/>",				"<i>&iota;</i>",		"&iota;",		},
            {"<belroria:token=kappaSign/>",				"<i>&kappa;</i>",		"&kappa;",		},
            {"<belroria:token=lambdaSign/>",				"<i>&lambda;</i>",		"&lambda;",		},
            {"<belroria:token=caplambdaSign/>",			"&Lambda;",				"&Lambda;",		},
            {"<belroria:token=muSign/>",					"<i>&mu;</i>",			"&mu;",		},
            {"<belroria:token=nuSign/>",					"<i>&nu;</i>",			"&nu;",		},
            {"<belroria:token=xiSign/>",					"<i>&xi;</i>",			"&xi;",		},
            {"<belroria:token=capxiSign/>",				"&Xi;",					"&Xi;",		},
            {"<belroria:token=omicronSign/>",			"<i>&omicron;</i>",		"&omicron;",		},
            {"<belroria:token=piSign/>",					"<i>&pi;</i>",			"&pi;",		},
            {"<belroria:token=cappiSign/>",				"&Pi;",					"&Pi;",		},
            {"<belroria:token=rhoSign/>",				"<i>&rho;</i>",			"&rho;",		},
            {"<belroria:token=sigmaSign/>",				"<i>&sigma;</i>",		"&sigma;",		},
            {"<belroria:token=capsigmaSign/>",			"&Sigma;",				"&Sigma;",		},
            {"<belroria:token=tauSign/>",				"<i>&tau;</i>",			"&tau;",		},
            {"<belroria:token=upsilonSign/>",			"<i>&upsilon;</i>",		"&upsilon;",		},
            {"<belroria:token=phiSign/>",				"<i>&phi;</i>",			"&phi;",		},
            {"<belroria:token=capphiSign/>",				"&Phi;",				"&Phi;",		},
            {"<belroria:token=chiSign/>",				"<i>&chi;</i>",			"&chi;",		},
            {"<belroria:token=psiSign/>",				"<i>&psi;</i>",			"&psi;",		},
            {"<belroria:token=cappsiSign/>",				"&Psi;",				"&Psi;",		},
            {"<belroria:token=omegaSign/>",				"<i>&omega;</i>",		"&omega;",		},
            {"<belroria:token=capomegaSign/>",			"&Omega;",				"&Omega;",		},
            {"<belroria:token=approxEqualSign/>",		"<belroria:token=approxEqualSign align=middle/>",		"<belroria:token=approxEqualSign align=middle/>",		},
            {"<belroria:token=primeSign/>",				"&prime;",				"&prime;",		},
            {"<belroria:token=doubleprimeSign/>",		"&Prime;",				"&Prime;",		},
            {"<belroria:token=plus_minusSign/>",			"&plusmn;",				"&plusmn;",		},
            {"<belroria:token=timesSign/>",				"<belroria:token=timesSign align=middle/>",				"<belroria:token=timesSign align=middle/>",		},
            {"<belroria:token=divideSign/>",				"<belroria:token=divideSign align=middle/>",				"<belroria:token=divideSign align=middle/>",		},
            {"<belroria:token=imaginaryPartSign/>",		"<belroria:token=imaginaryPartSign align=top/>",			"<belroria:token=imaginaryPartSign align=top/>",		},
            {"<belroria:token=realPartSign/>",			"<belroria:token=realPartSign align=top/>",				"<belroria:token=realPartSign align=top/>",		},
            {"<belroria:token=alefsymSign/>",			"<belroria:token=alefsymSign align=middle/>",			"<belroria:token=alefsymSign align=middle/>",		},
            {"<belroria:token=leftArrowSign/>",			"<belroria:token=leftArrowSign align=middle/>",			"<belroria:token=leftArrowSign align=middle/>",		},
            {"<belroria:token=rightArrowSign/>",			"<belroria:token=rightArrowSign align=middle/>",			"<belroria:token=rightArrowSign align=middle/>",		},
            {"<belroria:token=downArrowSign/>",			"<belroria:token=downArrowSign align=top/>",				"<belroria:token=downArrowSign align=top/>",		},
            {"<belroria:token=leftRightArrowSign/>",		"<belroria:token=leftRightArrowSign align=middle/>",		"<belroria:token=leftRightArrowSign align=middle/>",		},
            {"<belroria:token=partialSign/>",			"&part;",				"&part;",		},
            {"<belroria:token=emptySetSign/>",			"<belroria:token=emptySetSign align=middle/>",			"<belroria:token=emptySetSign align=middle/>",		},
            {"<belroria:token=nablaSign/>",				"<belroria:token=nablaSign align=top/>",					"<belroria:token=nablaSign align=top/>",		},
            {"<belroria:token=elementOfSign/>",			"<belroria:token=elementOfSign align=middle/>",			"<belroria:token=elementOfSign align=middle/>",		},
            {"<belroria:token=notElementOfSign/>",		"<belroria:token=notElementOfSign align=middle/>",		"<belroria:token=notElementOfSign align=middle/>",		},
            {"<belroria:token=o-circSign/>",				"<belroria:token=o-circSign align=top/>",				"<belroria:token=o-circSign align=top/>",		},
            {"<belroria:token=O-circSign/>",				"<belroria:token=O-circSign align=top/>",				"<belroria:token=O-circSign align=top/>",		},
            {"<belroria:token=lessThanSign/>",			"<belroria:token=lessThanSign align=middle/>",			"<belroria:token=lessThanSign align=middle/>",		},
            {"<belroria:token=greaterThanSign/>",		"<belroria:token=greaterThanSign align=middle/>",		"<belroria:token=greaterThanSign align=middle/>",		},
            {"<belroria:token=dotcircleSign/>",			"<belroria:token=dotcircleSign align=top/>",				"<belroria:token=dotcircleSign align=top/>",		},
            {"<belroria:token=infinitySign/>",			"<belroria:token=infinitySign align=middle/>",			"<belroria:token=infinitySign align=middle/>",		},
            {"<belroria:token=angleSign/>",				"<belroria:token=angleSign align=middle/>",				"<belroria:token=angleSign align=middle/>",		},  
            {"<belroria:token=intersectionSign/>",		"<belroria:token=intersectionSign align=middle/>",		"<belroria:token=intersectionSign align=middle/>",		},
            {"<belroria:token=unionSign/>",				"<belroria:token=unionSign align=middle/>",				"<belroria:token=unionSign align=middle/>",		},
            {"<belroria:token=congruentSign/>",			"<belroria:token=congruentSign align=middle/>",			"<belroria:token=congruentSign align=middle/>",		},
            {"<belroria:token=notEqualSign/>",			"<belroria:token=notEqualSign align=middle/>",			"<belroria:token=notEqualSign align=middle/>",		},
            {"<belroria:token=identicalToSign/>",		"<belroria:token=identicalToSign align=middle/>",		"<belroria:token=identicalToSign align=middle/>",		},
            {"<belroria:token=lessEqSign/>",				"<belroria:token=lessEqSign align=middle/>",				"<belroria:token=lessEqSign align=middle/>",		},
            {"<belroria:token=greaterEqSign/>",			"<belroria:token=greaterEqSign align=middle/>",			"<belroria:token=greaterEqSign align=middle/>",		},
            {"<belroria:token=subsetOfSign/>",			"<belroria:token=subsetOfSign align=middle/>",			"<belroria:token=subsetOfSign align=middle/>",		},
            {"<belroria:token=supersetOfSign/>",			"<belroria:token=supersetOfSign align=middle/>",			"<belroria:token=supersetOfSign align=middle/>",		},
            {"<belroria:token=notSubsetOfSign/>",		"<belroria:token=notSubsetOfSign align=middle/>",		"<belroria:token=notSubsetOfSign align=middle/>",		},
            {"<belroria:token=subsetOforEqualToSign/>",	"<belroria:token=subsetOforEqualToSign align=middle/>",	"<belroria:token=subsetOforEqualToSign align=middle/>",		},
            {"<belroria:token=supersetOforEqualToSign/>","<belroria:token=supersetOforEqualToSign align=middle/>","<belroria:token=supersetOforEqualToSign align=middle/>",		},
            {"<belroria:token=perpendicularSign/>",		"<belroria:token=perpendicularSign align=middle/>",		"<belroria:token=perpendicularSign align=middle/>",		},
            {"<belroria:token=dotOperatorSign/>",		"<belroria:token=dotOperatorSign align=middle/>",		"<belroria:token=dotOperatorSign align=middle/>" ,		},
            {"<belroria:token=leftAngleBracketSign/>",	"<belroria:token=leftAngleBracketSign align=top/>",		"<belroria:token=leftAngleBracketSign align=top/>",		},
            {"<belroria:token=rightAngleBracketSign/>",	"<belroria:token=rightAngleBracketSign align=top/>",		"<belroria:token=rightAngleBracketSign align=top/>",		},
            {"<belroria:token=multSign/>",				"&middot;",				"&middot;",		},
            {"<belroria:token=compositionSign/>",		"<belroria:token=compositionSign align=middle/>",		"<belroria:token=compositionSign align=middle/>",		},
            {"<belroria:token=centsSign/>",				"<belroria:token=centsSign align=middle/>",				"<belroria:token=centsSign align=middle/>",		},
            {"<belroria:token=radicalSign/>",			"&radic;",				"&radic;",		}	      
   	};

    
}
