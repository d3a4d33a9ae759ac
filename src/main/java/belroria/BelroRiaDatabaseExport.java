/*
 * Writes solutions from the configured database into a directory tree, one subdirectory per
 * matching problem index holding its solution XML and a copy of its image files. exportTo selects
 * the indexes, fetches each solution's XML and Solution object, writes the XML, then hands the
 * image directory to copyAllFiles, which calls copyFile per file. A failure copying one file is
 * printed and skipped, and a missing image directory is only logged; any other failure ends the
 * whole export as a BelroRiaException. main parses command-line options and runs one export.
 */
package belroria;

import belroria.solution.Solution;
import belroria.solution.SolutionIndexManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbStreamCopier;

public class BelroRiaDatabaseExport  {
    public BelroRiaDatabaseExport() {
    }

    /** Export the DB into a directory as best possible
     * 
     * @param sExportTo
     * @param sWhereClause
     * @throws BelroRiaException
     */
    public void exportTo(String sExportTo, String sWhereClause) throws BelroRiaException {
        try {
            String sImageBaseDir = BelroRiaProperties.getInstance().getSoulutionImageDir();
            
            File fileExport = new File(sExportTo);
            fileExport.mkdir();

            String sBelroRiaDS = BelroRiaProperties.getInstance().getDataSource();
            DataSource source = DataSourceManager.getInstance().getDataSource(sBelroRiaDS);
            
            // A null restriction becomes an always-true condition, so every solution row is
            // exported.
            if (sWhereClause == null) {
                sWhereClause = "1 = 1";
            }
            
            // The restriction is appended as raw SQL text, so callers pass a whole condition such
            // as BOOKTITLE like 'Alg%'.
            String sQuery = "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE " + sWhereClause;
            SbLogger.postMessage("Exporting to: " + sExportTo + " Restriction: " + sWhereClause);
            SbRecordSet rsSols = source.getSbDBConnection().createRecordSet("",sQuery);
            
            for (int iSol = 0; iSol < rsSols.getTotalRowCount(); iSol++) {
                SbRecordSetRow rowSol = rsSols.getRow(iSol);
                String sSolIndex = rowSol.getString("problemindex");
                
                // The XML comes from the index manager; the Solution object is used only to build
                // the image path below.
                String sSolXML = SolutionIndexManager.getInstance().getSolutionXML(sSolIndex);
                SbLogger.postMessage("Exporting solution: " + sSolIndex);
                Solution solution = SolutionManager.getSolution(sSolIndex);
                
                File fileSolution = new File(fileExport,sSolIndex);
                fileSolution.mkdir();
                
                File fileSolXML = new File(fileSolution, "HMSol.xml");
                SbFile sbFile = new SbFile(fileSolXML);
                sbFile.setFileContents(sSolXML);
                sbFile.writeFileOut();
                
                // For example base "img", solution path "b1" and index "p7" give the image
                // directory "img/b1/p7".
                String sImageDir = sImageBaseDir + "/" + solution.getID().getSolutionPath() + "/" + sSolIndex;
                File fileFrom = new File(sImageDir);
                // Skipping a missing image directory still leaves the solution's XML exported.
                if (fileFrom.exists() == false) {
                    SbLogger.postMessage("Solution Dir does not exist!: " + fileFrom.toString());
                } else {
                    copyAllFiles(fileFrom,fileSolution);
                }
            }

            SbMessage.println("Export Complete!!");
        } catch(Exception ex) {
            throw new BelroRiaException(ex,"Error exporting database");
        }

    }

    /** Copy as many files as possible from fileFrom to fileTo
     * 
     * @param fileFrom - directory of files to copy from
     * @param fileTo - name of directory to write copy too
     * @throws SbException
     */
    private void copyAllFiles(File fileFrom, File fileTo) throws SbException {
    try {
        // Each entry keeps its name and lands directly in fileTo; a subdirectory is passed to
        // copyFile like a file, and opening it as a stream throws, which the inner catch prints
        // and skips.
        File[] fileKids = fileFrom.listFiles();
        for (int iKid = 0; iKid < fileKids.length; iKid++) {
        File fileKid = fileKids[iKid];
        String sFileName = fileKid.getName();
        
        String sSource = fileKid.getCanonicalPath();
        String sFileDest = fileTo.toString() + "/" + sFileName;
            
        try {
            copyFile(sSource, sFileDest);
        } catch (Exception ex) {
            // do not stop
            ex.printStackTrace();
        }
        }
    } catch (Exception ee) {
        throw new SbException(ee,"Error copying all files: " + fileFrom.getPath());
    }

    }

    /** Copy contents of sSourceFile to sDestFile
     * 
     * @param sSourceFile - name to read
     * @param sDestFile - name to write
     * @throws SbException
     */
    public static void copyFile(String sSourceFile, String sDestFile)
    throws SbException {
    try {
        File fileSource = new File(sSourceFile);
        if (fileSource.exists() == false) {
            throw new SbException("Source '" + sSourceFile + "' does not exist");
        }
        
        File fileDest = new File(sDestFile);

        // Missing parent directories are created here so copyFile also works when called on its
        // own.
        if (fileDest.getParentFile().exists() == false) {
        fileDest.getParentFile().mkdirs();
        }

        // Nested try blocks close the output stream and then the input stream, each in its own
        // finally, even when the copy throws.
        FileInputStream fis = 	new FileInputStream(fileSource);
        try {
        FileOutputStream fos = new FileOutputStream(fileDest);
    
        try {
            SbStreamCopier.copy(fis,fos);
        } finally {
            fos.close();
        }
        } finally {
            fis.close();
        }
    } catch (SbException se) {
        throw se;
    } catch (Exception e) {
        throw new SbException(e,"Error copying: " + sSourceFile + " to " + sDestFile);
    }
    }

    public static void main(String[] as) {
    try {
        SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
        String sExportTo = "hotmathexport";
        String sWhere = "BOOKTITLE like '%'";

        // Each of -d, -where and -book consumes the next argument, and a later -where or -book
        // replaces an earlier one; for example "-book Alg%" gives BOOKTITLE like 'Alg%'. A
        // trailing option with no value throws, and the catch below prints the usage line.
        for (int i = 0; i < as.length; i++) {
            if (as[i].equals("-d")) {
                sExportTo = as[++i];
            } else if (as[i].equals("-where")) {
                sWhere = as[++i];
            } else if (as[i].equals("-book")) {
                sWhere = "BOOKTITLE like '" + as[++i] + "'";
            } else {
                throw new SbException("Unknown option: " + as[i]);
            }
        }

        // ensure property set
        BelroRiaProperties.getInstance();
        
        BelroRiaDatabaseExport dbExport = new BelroRiaDatabaseExport();
        dbExport.exportTo(sExportTo,sWhere);
        
        SbLogger.postMessage("Complete!");
        // System.exit is reached only on success; on an exception the usage is printed and main
        // returns normally.
        System.exit(0);
        
    } catch (Exception ex) {
        SbMessage.println(ex,"Usage: -d OutputDir -book BookToExport%");
    }
    }
}
