/*
 * Describes one help reference: a range string parsed into SolutionRange, optional comma-separated
 * keywords and a list of help items. getSolutions turns these into a SOLUTIONS query for problem
 * indexes of the range's book, filtered by chapter, section, problem set, keywords and problem
 * numbers. Problem numbers are resolved first by getProblemNumberRange, which runs the same
 * filters without the number clause. setRange must run before getSolutions; otherwise
 * solutionRange is null and getSolutions returns an empty array.
 */
package belroria.inmh;

import belroria.BelroRiaProperties;
import belroria.util.HMConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class HelpReference {
    private String range;
    private List helpItems = new ArrayList();
    private SolutionRange solutionRange;
    private String keyWords;
   
    /**
     * Returns a new array of the current items; changing the array does not change the list.
     */
    public INeedMoreHelpItem[] getHelpItems() {
        return (INeedMoreHelpItem[]) helpItems.toArray(new INeedMoreHelpItem[0]);
    }
    /**
     * Stores the given list itself, so later addHelpItem calls add to the caller's list.
     */
    public void setHelpItems(List helpItems) {
        this.helpItems = helpItems;
    }
    public void addHelpItem(INeedMoreHelpItem item) {
        this.helpItems.add(item);
    }    
    public String getRange() {
        return range;
    }
    /**
     * A parse failure is logged and leaves solutionRange unchanged, which is null if it was never
     * set.
     */
    public void setRange(String range) {
        this.range = range;
        try {
            solutionRange = new SolutionRange(this.range);;
        }
        catch(Exception e) {
            SbLogger.postMessage("Error parsing range", "inmh", e);
        }            
    }
    
    public SolutionRange getSolutionRange() {
        return solutionRange;
    }
    
    /** Range support.
     * 
     * @return
     */
    public String[] getSolutions() {
        // Returns problem indexes in PROBLEMINDEX order, or an empty array on any error. Filter
        // fragments and their values are built side by side, keeping the bound order book,
        // chapters, sections, problem set, keywords, problem numbers.
        Connection connection = null;
        try {
            SbLogger.postMessage("", "inmh");
            SbLogger.postMessage("Range: " + range,"inmh");
            List<Object> filterParams = new ArrayList<Object>();
            String chapterSQL = "";
            if(solutionRange.getChapters()!=null) {
                chapterSQL = " AND CHAPTERTITLE IN (" + createInList(solutionRange.getChapters()) + ") ";
                filterParams.addAll(Arrays.asList(solutionRange.getChapters()));
            }
            String sectionSQL = "";
            if(solutionRange.getSections()!=null) {
                sectionSQL = " AND SECTIONTITLE IN (" + createInList(solutionRange.getSections()) + ") ";
                filterParams.addAll(Arrays.asList(solutionRange.getSections()));
            }
            String problemSetSQL = "";
            if(solutionRange.getProblemSet()!=null) {
                problemSetSQL = " AND PROBLEMSET LIKE ? ";
                // The problem set is bound as given to LIKE, so any % or _ in it acts as a
                // wildcard.
                filterParams.add(solutionRange.getProblemSet());
            }
            String hasKeyWordSQL = "";
            if(keyWords!=null) {
                hasKeyWordSQL = "  AND (" + createKeyWordSQL() + ")";
                filterParams.addAll(getKeyWordParams());
            }
            
            String problemSQL = "";
            List<Object> problemParams = new ArrayList<Object>();
            
            // Only problem numbers found among rows that pass the other filters go into the IN
            // list.
            if(solutionRange.getProblemNmbers() != null) {
                String[] pns = getProblemNumberRange(chapterSQL, sectionSQL, problemSetSQL, hasKeyWordSQL, filterParams, solutionRange.getProblemNmbers());
                if(pns != null) {
                    problemSQL = " AND PROBLEMNUMBER IN (" + createInList(pns) + ")"; 
                    problemParams.addAll(Arrays.asList(pns));
                }
                else {
                    // With no matching numbers the IN list holds one fixed marker text. The query
                    // keeps a number filter and normally returns no rows, instead of the whole
                    // filtered range.
                    problemSQL = " AND PROBLEMNUMBER IN ('NO_MATCHING_PROBLEMNUMBERS_IN_RANGE')";
                }
            }
                        
            String sql = "select problemindex from SOLUTIONS " +
            		        "where BOOKTITLE = ? " +
            				chapterSQL + sectionSQL + problemSetSQL + hasKeyWordSQL + problemSQL + 
            				" ORDER BY PROBLEMINDEX";
            SbLogger.postMessage("SQL: " + sql,"inmh");
            
            // Book first, then filters, then numbers, matching the order of the ? marks in sql.
            List<Object> params = new ArrayList<Object>();
            params.add(solutionRange.getBook());
            params.addAll(filterParams);
            params.addAll(problemParams);
            
            INeedMoreHelpItem[] items = getHelpItems();
            String itemNames = "";
            for(int i=0;i<items.length;i++) {
                if(i>0) itemNames += ",";
                itemNames += items[i].getFile();
            }
            SbLogger.postMessage("Help Items: " + itemNames,"inmh");
            connection = HMConnectionPool.getConnection();
            PreparedStatement ps = connection.prepareStatement(sql);
            setParams(ps, params);
            SbRecordSet rs = new SbRecordSetFromResultSet(ps.executeQuery(), "");
            SbLogger.postMessage("Returned: " + rs.getTotalRowCount(),"inmh");
            List list = new ArrayList();
            // Each row's problemindex is collected as a string.
            int t = rs.getTotalRowCount();
            for(int i=0;i<t;i++) {
                String problemIndex = rs.getRow(i).getString("problemindex");
                list.add(problemIndex);
            }
            
            return (String[]) list.toArray(new String[0]);
        }
        catch(Exception e) {
            SbLogger.postMessage("Error getting solutions", "inmh", e);
        }
        finally {
            try { if(connection != null) connection.close(); } catch(Exception ex){};
        }
        return new String[0];
    }
    
    /** Get problemnumbers that match the chapter, section, problem set and keyword filters within the given range.
     * 
     * <p>If no match is found to any of the problemnumbers then return a null array.
     * 
     * @param chapterSQL
     * @param sectionSQL
     * @param problemSetSQL
     * @param hasKeyWordSQL
     * @param pns
     * @return
     */
    public String[] getProblemNumberRange(String chapterSQL, String sectionSQL, String problemSetSQL, String hasKeyWordSQL, String[] pns) {
        // Binds only the book, so the given fragments must contain no ? marks.
        return getProblemNumberRange(chapterSQL, sectionSQL, problemSetSQL, hasKeyWordSQL, new ArrayList<Object>(), pns);
    }

    /**
     * Returns stored PROBLEMNUMBER strings whose number matches one of pns, each once and in
     * PROBLEMINDEX order; returns null when none match or on error.
     */
    private String[] getProblemNumberRange(String chapterSQL, String sectionSQL, String problemSetSQL, String hasKeyWordSQL, List<Object> filterParams, String[] pns) {
        Connection connection = null;
        try {
            connection = HMConnectionPool.getConnection();
            int ii = 1;
            String sql = "select PROBLEMNUMBER from SOLUTIONS " +
                    "where BOOKTITLE = ? " +
                            chapterSQL + sectionSQL + problemSetSQL + hasKeyWordSQL + 
                            " ORDER BY PROBLEMINDEX";
            SbLogger.postMessage("problemnumber lookup: " + sql, "inmh");

            List<Object> params = new ArrayList<Object>();
            params.add(solutionRange.getBook());
            params.addAll(filterParams);
            PreparedStatement ps = connection.prepareStatement(sql);
            setParams(ps, params);
            SbRecordSet rs = new SbRecordSetFromResultSet(ps.executeQuery(), "");
                    
            List list = new ArrayList();
            
            SbRecordSetRow row;
            String pn;
            int pnn;
            int t = rs.getTotalRowCount();
            for(int i=0;i<t;i++) {
                row = rs.getRow(i);
                pn = row.getString("problemnumber");
                // Compares the number SbUtilities.getNumberFromString reads from the stored string
                // with each requested value from SbUtilities.getInt; a stored string is added once
                // even if several requested values match it.
                pnn = SbUtilities.getNumberFromString(pn);
                
                int pt = pns.length;
                for(int p=0;p<pt;p++) {
                    if(pnn == SbUtilities.getInt(pns[p])  && !list.contains(pn)) {
                        list.add(pn);
                    }
                }
            }
            
            SbLogger.postMessage("problemnumber count: " + list.size(), "inmh");
            
            if(list.size() == 0) {
                SbLogger.postMessage("range error: range specified, but was not located in DB", "inmh");
                return null;
            }
            else {
                return (String[]) list.toArray(new String[0]);
            }
        }
        catch(Exception e){SbLogger.postMessage(e);}
        finally {
            try { if(connection != null) connection.close(); } catch(Exception ex){};
        }

        return null;        
    }
    /**
     * Makes one SOLUTIONXML LIKE ? per comma-separated keyword, joined by OR; e.g. force,mass
     * gives two marks, bound by getKeyWordParams as %force% and %mass%, since both methods split
     * keyWords the same way.
     */
    private String createKeyWordSQL() {
        if(keyWords == null)
            return "";
        
        String[] kw = new SbStringList(keyWords,",").getArray();
        String sql = "";
        for(int i=0;i<kw.length;i++) {
            if(i>0)
                sql += " OR ";
            sql += " SOLUTIONXML LIKE ? ";
        }
        return sql;
    }
    private List<Object> getKeyWordParams() {
        List<Object> params = new ArrayList<Object>();
        if(keyWords == null)
            return params;
        String[] kw = new SbStringList(keyWords,",").getArray();
        for(int i=0;i<kw.length;i++)
            params.add("%" + kw[i] + "%");
        return params;
    }
    /**
     * setObject binds each value to positions 1..n in list order.
     */
    private void setParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for(int i=0;i<params.size();i++)
            ps.setObject(i + 1, params.get(i));
    }
    /**
     * Returns one ? per element, comma separated, e.g. three chapters give ?,?,?; null gives an
     * empty string.
     */
    private String createInList(String[] nums) {
        String s = "";
        if(nums == null)
            return "";
        for(int i=0;i<nums.length;i++) {
            if(i>0) s += ",";
            s += "?";
        }
        return s;
    }
    public String getKeyWords() {
        return keyWords;
    }
    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }
}
