/*
 * Parses an INMH XML index into an object tree with Commons Digester, then writes that tree into
 * the inmh_range, inmh_range_map and inmh_map tables. Both constructors parse right away, so a
 * malformed file fails before any database work and process() only reads the finished tree.
 * process() first clears every row tied to the index's textcode. It then, for each help reference,
 * replaces its range row and its range-to-file rows, and for each help item and solution guid
 * replaces the guid/file mapping. main runs this over every ".inmh" file in one directory.
 */
package belroria.inmh;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbStringList;

/** Reads an XML based INMH index file and processes it into the belroria database.  Can
 * also process a directory of files.
 *
 */
public class INeedMoreHelpIndex {

    /**
     * Parsed index read by process() and getIndex(); it is assigned only in the constructor.
     */
    INMH helpIndex;

    /**
     * Any exception from parsing, whether SAX, I/O or a failed cast of the root object, is wrapped
     * in INeedMoreHelpException, so callers handle one type.
     */
    public INeedMoreHelpIndex(String xml) throws INeedMoreHelpException {
        try {
            helpIndex = parseXML(xml);
        } catch (Exception e) {
            throw new INeedMoreHelpException(e);
        }
    }

    /**
     * Reads the whole file, joins its lines with "\n" and hands the text to the string
     * constructor; a read failure comes out as SbException.
     */
    public INeedMoreHelpIndex(File file) throws INeedMoreHelpException,
            SbException {
        this(new SbFile(file).getFileContents().toString("\n"));
    }

    /**
     * Everything runs on one connection, and each prepared statement is built once and reused
     * inside the loops. Any exception in the main block becomes a BelroRiaException, and the
     * connection is closed in finally. Missing help files are only reported after the connection
     * is closed.
     */
    public void process() throws BelroRiaException {

        // Collects help-file paths that were not found on disk; being a set, a file named by
        // several references or guids is reported once.
        Set set = new HashSet();
        Connection conn = null;
        try {
            
        	// Each delete/insert pair uses the same key, so running the same index again replaces
        	// rows instead of adding duplicates.
        	String deleteMap = "delete from inmh_map where guid = ? and file = ?";
            String insertMap = "insert into inmh_map(file,title,guid,`range`)values(?,?,?,?)";
            
        	String deleteRange = "delete from inmh_range where `range` = ?";
        	String insertRange = "insert into inmh_range(`range`, textcode) values(?,?)"; 
            
            String deleteIndex = "delete from inmh_range_map where `range` = ?";
            String insertIndex = "insert into inmh_range_map(`range`,file)values(?,?)";

            conn = BelroRiaProperties.getInstance()
                    .getDataSourceObject().getConnection();
            
            // Help files are looked up under the web base's belroria_help directory, combined with
            // each item's file path below.
            File baseHelpFileDir = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase(),"belroria_help");

            PreparedStatement prepInsertMap = conn
                    .prepareStatement(insertMap);
            PreparedStatement prepDelMap = conn
                    .prepareStatement(deleteMap);
            
            PreparedStatement prepRange = conn
                    .prepareStatement(insertRange);
            PreparedStatement prepDelRange = conn
                    .prepareStatement(deleteRange);
            
            PreparedStatement prepIndex = conn
                    .prepareStatement(insertIndex);
            PreparedStatement prepDelIndex = conn
                    .prepareStatement(deleteIndex);
            
            // Runs only when the index has a non-empty textcode. The order matters: the inmh_map
            // and inmh_range_map deletes find their ranges through a subquery on inmh_range, so
            // inmh_range is emptied last, or the subqueries would match nothing.
            String txtcode = helpIndex.getTextcode();
            if(txtcode != null && txtcode.length() > 0) {
            	SbLogger.postMessage("Removing all INMH entries for textcode '" + txtcode + "'", "inmh");	
            	String sd = 
            		"delete from inmh_map where "
            		+ " `range` in ("
            		+ "    select `range`"
            		+ "    from   inmh_range"
            		+ "    where  textcode = ?"
            		+ ")";
                PreparedStatement stmt = conn.prepareStatement(sd);
                stmt.setString(1, txtcode);
                int result = stmt.executeUpdate();
                SbLogger.postMessage("Removed " + result + " inmh_map records");
                stmt.close();

                sd = 
            		"delete from inmh_range_map where "
            		+ " `range` in ("
            		+ "    select `range`"
            		+ "    from   inmh_range"
            		+ "    where  textcode = ?"
            		+ ")";
                stmt = conn.prepareStatement(sd);
                stmt.setString(1, txtcode);
            	result = stmt.executeUpdate();
                SbLogger.postMessage("Removed " + result + " inmh_range_map records");
                stmt.close();

                stmt = conn.prepareStatement("delete from inmh_range where textcode = ?");
                stmt.setString(1, txtcode);
                result = stmt.executeUpdate();
                SbLogger.postMessage("Removed " + result + " inmh_range records");
                stmt.close();
            }
            
            // A non-null file base is put in front of each item file with "/", e.g. base "topics"
            // and file "a.html" give "topics/a.html", resolved under the belroria_help directory.
            String helpItemsBase = helpIndex.getFileBase();

            HelpReference[] hr = helpIndex.getReferences();
            int tr = hr.length;
            for (int r = 0; r < tr; r++) {
                HelpReference helpRef = hr[r];
                // Every guid of a reference is paired with every item of that reference further
                // down.
                String[] guids = helpRef.getSolutions();
                INeedMoreHelpItem[] items = helpRef.getHelpItems();
                String range = helpRef.getRange();
                
                // save the range into inmh_range table
                try {
                	// A failure of this delete is silently ignored, while a failure of the insert
                	// that follows ends the whole run through the outer catch.
                	prepDelRange.setString(1, range);
                	prepDelRange.execute();
                }
                catch(Exception e) {
                	
                }
                
                prepRange.setString(1,range);
                // The textcode column takes the book of the reference's solution range, which is
                // what lets the textcode cleanup above find this range on a later run.
                prepRange.setString(2,helpRef.getSolutionRange().getBook());
                prepRange.execute();

                // save the range into inmh_range_map table
                try {
	                // Clears this range's file list once, before the item loop adds one row per
	                // item.
	                prepDelIndex.setString(1, range);
	                prepDelIndex.execute();
                }
                catch(Exception e) {
                
                }
                
                int th = items.length;
                for (int h = 0; h < th; h++) {
                    INeedMoreHelpItem helpItem = items[h];
                    String fileName = helpItem.getFile();
                    if(helpItemsBase != null) {
                    	fileName = helpItemsBase + "/" + fileName;
                    }
                    String title = helpItem.getTitle();

                    File file = new File(baseHelpFileDir,fileName);
                    // A missing file only triggers a warning; its range and map rows are still
                    // written.
                    if (! file.exists()) {                    	
                        SbLogger.postMessage("warning: Help file not found '" + fileName + "'","inmh");
                        set.add(fileName);
                    }

                    prepIndex.setString(1,range);
                    prepIndex.setString(2,fileName);
                    prepIndex.execute();                    
                    
                    // Each item/guid pair gives one delete and one insert; for example, 2 items
                    // and 3 guids give 6 pairs. SQL errors here are logged and the loop goes on,
                    // unlike the range inserts above.
                    int tg = guids.length;
                    for (int g = 0; g < tg; g++) {
                        String s = guids[g];
                        
                        try {
                            prepDelMap.setString(1, s);
                            prepDelMap.setString(2, fileName);
                            prepDelMap.execute();
                        } catch (SQLException e) {
                            SbLogger.postMessage(e);
                        }
                        
                        try {
                            prepInsertMap.setString(1, fileName);
                            prepInsertMap.setString(2, title);
                            prepInsertMap.setString(3, s);
                            prepInsertMap.setString(4,range);

                            prepInsertMap.execute();
                        } catch (SQLException sq) {
                            SbLogger.postMessage(sq);
                        }

                    }
                }
            }
            prepInsertMap.close();
            prepDelMap.close();
            prepRange.close();
            prepDelRange.close();
            prepIndex.close();
            prepDelIndex.close();
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error loading database tables");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    SbLogger.postMessage(e);
                }
            }
        }
        
        // Logs every missing file as a single comma-separated line.
        if (set.size() > 0) {
            SbStringList sbl = new SbStringList();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                sbl.addElement(it.next());
            }

            String out = sbl.toString(", ");
            SbLogger.postMessage("HELP ITEMS NOT FOUND: " + out,"inmh");
        }
        
    }

    public INMH getIndex() {
        return helpIndex;
    }

    /** Parse the XML into the INMH structure
     */
    private INMH parseXML(String xml) throws SAXException, IOException {

        // Validation is off, so no DTD is checked. The root inmh element becomes an INMH and its
        // attributes are set as properties. Each help-reference becomes a HelpReference, and the
        // body of its key-words element is passed to setKeyWords. Each help-item becomes an
        // INeedMoreHelpItem, attached to its reference through addHelpItem, and each reference is
        // attached to the INMH through addHelpReference.
        Digester digester = new Digester();
        digester.setValidating(false);
        digester.addObjectCreate("inmh", "belroria.inmh.INMH");
        digester.addSetProperties("inmh");

        digester.addObjectCreate("inmh/help-reference",
                "belroria.inmh.HelpReference");
        digester.addSetProperties("inmh/help-reference");
        digester.addCallMethod("inmh/help-reference/key-words", "setKeyWords",
                0);

        digester.addObjectCreate("inmh/help-reference/help-items/help-item",
                "belroria.inmh.INeedMoreHelpItem");
        digester.addSetProperties("inmh/help-reference/help-items/help-item");
        digester.addSetNext("inmh/help-reference/help-items/help-item",
                "addHelpItem");

        digester.addSetNext("inmh/help-reference", "addHelpReference");


        StringReader reader = new StringReader(xml);
        // Digester returns the root object, which is the INMH created for the inmh element.
        Object result = digester.parse(reader);

        return (INMH) result;

    }

    /**
     * Handles only files ending in ".inmh" in the given directory. A failure in one file is
     * printed and the loop moves on to the next. If the path is not a readable directory,
     * listFiles returns null and nothing is processed. The JVM always exits with status 0, even
     * after errors.
     */
    public static void main(String[] args) {

        try {
        	
            if (args.length != 1) {
                throw new Exception("Usage: INeedMoreHelpIndex DIRECTORY_TO_PROCESS");
            }
            
            File thisDir = new File(args[0]);
            File inmhFiles[] = thisDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".inmh")) {
                        return true;
                    }
                    return false;
                }
            });

            if (inmhFiles != null) {
            	
                System.out.println("Processing " + inmhFiles.length + " INMH files");
                
                for(File inmhFile: inmhFiles) {
                	System.out.println("INMH File: " + inmhFile);
                	try {
                    new INeedMoreHelpIndex(inmhFile).process();
                	}
                	catch(Exception e1) {
                		e1.printStackTrace();
                	}
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        System.out.println("Complete");
        System.exit(0);

    }
}
