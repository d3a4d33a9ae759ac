/*
 * Returns help-item, search-hit and book-search data as plain strings or a JSON string for
 * client-side use. Search hits come from HMIndexSearcher, and each hit is rendered through a
 * Velocity template. Book filtering queries BOOKINFO through HMConnectionPool with bound
 * parameters. Errors are logged and turned into an empty array or null instead of being thrown.
 */
package belroria.inmh;

import belroria.search.HMIndexSearcher;
import belroria.search.Hit;
import belroria.util.HMConnectionPool;
import belroria.util.VelocityTemplateClassPathManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import sb.logger.SbLogger;

public class DWRAccess {
    /**
     * Each help item becomes its file and title joined by a colon; a failure returns an empty
     * array.
     */
    public String[] getItems(String guid) {
        try {
            INeedMoreHelpItem[] hi =  INeedMoreHelpManager.getInstance().getHelpItems(guid);
            String[] items = new String[hi.length];
            for(int i=0;i<hi.length;i++) {
                items[i] = hi[i].getFile() + ":" + hi[i].getTitle();
            }
            return items;
        }
        catch(Exception e) {
            SbLogger.postMessage(e);
            return new String[0];
        }
    }
    /**
     * Searches the inmh index. One map is reused with its hit key replaced on each pass, so each
     * entry is the template output for one hit. Returns null on failure.
     */
    public String[] getSearchHits(String searchFor) {
        try {
            Hit[] hit = HMIndexSearcher.getInstance().searchFor("inmh", searchFor);
            String ret[] = new String[hit.length];
            VelocityTemplateClassPathManager vtm = VelocityTemplateClassPathManager.getInstance();
            Map map = new HashMap();
            for(int i=0;i<hit.length;i++) {
                map.put("hit", hit[i]);
                ret[i] = vtm.processTemplate("belroria/resources/velocity/inmh_hits_dwr.vm", map);
            }
            return ret;
        }
        catch(Exception e) {
            SbLogger.postMessage(e);
            return null;            
        }
    }
    
      public String[] getSearchHitsBooks(String searchFor) {
          try {
              // Empty or null input returns an empty array; otherwise a trailing * is appended
              // before the book index search, e.g. alg becomes alg*.
              if(searchFor == null || searchFor.length() == 0) {
                  return new String[0];                  
              }
              if(searchFor != null && searchFor.length() > 0)
                  searchFor += "*";
              
              Hit[] hit = HMIndexSearcher.getInstance().searchFor("book", searchFor);
              String ret[] = new String[hit.length];
              VelocityTemplateClassPathManager vtm = VelocityTemplateClassPathManager.getInstance();
              Map map = new HashMap();
              for(int i=0;i<hit.length;i++) {
                  Hit h  = hit[i];
                  map.put("hit", h);
                  ret[i] = vtm.processTemplate("belroria/resources/velocity/book_hits_dwr.vm", map);
              }
              return ret;
          }
          catch(Exception e) {
              SbLogger.postMessage(e);
              return null;            
          }
      }

      
      /**
       * Returns a JSON array of tagged strings. The first is "T|" plus the concatenated title
       * HTML; with allData, one "P|" entry per publisher and one "A|" entry per author follow, all
       * under the same filters.
       */
      public String getSearchBooks(boolean allData, String cat, String title, String publisher, String author) {
          Connection conn = null;
          try {
              conn = HMConnectionPool.getConnection();
              // A value starting with -- means no filter for that field. Only title may also be
              // null; a null cat, publisher or author ends in the catch and returns null.
              if(cat.startsWith("--"))
                  cat = "";
              if(title == null || title.startsWith("--"))
                  title = "";
              if(publisher.startsWith("--"))
                  publisher = "";
              if(author.startsWith("--"))
                  author = "";


              String sqlFrom = " FROM BOOKINFO ";
              
              // filter values are bound as statement parameters, in order
              List<String> params = new ArrayList<String>();
              // Category is always bound, so a -- category searches for an empty category. Other
              // filters append their ? and push their value in the same order, e.g. cat Math and
              // author Smith give params [Math, Smith].
              String sqlWhere = " where category = ? AND imagefile > ''";
              params.add(cat);
              if(publisher.length()>0) {
                  sqlWhere += " and   publisher = ?";
                  params.add(publisher);
              }
              if(title.length()>0) {
                  sqlWhere += " and   textname = ?";
                  params.add(title);
              }
              if(author.length()>0) {
                  sqlWhere += " and   author = ?";
                  params.add(author);
              }

              String sqlOrder = " order by loadorder";

              String sqlTitle = "select distinct textcode, textname, imagefile " + sqlFrom + sqlWhere + sqlOrder;
              ResultSet rs = executeQuery(conn, sqlTitle, params);
              List<String> categories = new ArrayList<String>(); 
              List<String> listData = new ArrayList<String>();

              Map map = new HashMap();
              VelocityTemplateClassPathManager vm = VelocityTemplateClassPathManager.getInstance();
              
              String titleDivHtml = "";
              while(rs.next()) {
                  map.put("textcode",rs.getString("textcode"));
                  map.put("textname",rs.getString("textname"));
                  map.put("imagefile",rs.getString("imagefile"));
                  String html = vm.processTemplate("belroria/resources/velocity/book_search_title.vm", map);
                  titleDivHtml += html;                  
              }
              // The T entry is added even when no title matches, as T| with empty HTML.
              listData.add("T|" + titleDivHtml);
              
              
              if(allData) {
                  // The publisher and author queries reuse the same WHERE clause and params, so
                  // they list only values found among the filtered books.
                  String sqlPublisher = "select distinct publisher " + sqlFrom + sqlWhere + sqlOrder;
                  rs = executeQuery(conn, sqlPublisher, params);
                  List<String> publishers = new ArrayList<String>(); 
                  while(rs.next()) {
                      listData.add("P|" + rs.getString("publisher"));
                  }
                  
                  String sqlAuthor = "select distinct author " + sqlFrom + sqlWhere + sqlOrder;
                  rs = executeQuery(conn, sqlAuthor, params);
                  List<String> authors = new ArrayList<String>(); 
                  while(rs.next())
                      listData.add("A|" + rs.getString("author"));
              }

              JSONArray json = new JSONArray(listData);
              String jsons = json.toString();
              return jsons;
          }
          catch(Exception e) {
              SbLogger.postMessage(e);
              return null;
          }
          finally {
              // Closes the connection on every path and ignores close errors.
              try { conn.close(); } catch(Exception ex) {}
          }
      }

      /**
       * Binds params as strings to positions 1..n in list order; the list must match the ? count
       * in sql.
       */
      private ResultSet executeQuery(Connection conn, String sql, List<String> params) throws SQLException {
          PreparedStatement ps = conn.prepareStatement(sql);
          for(int i=0;i<params.size();i++)
              ps.setString(i + 1, params.get(i));
          return ps.executeQuery();
      }

      /**
       * allData adds the publisher and author lists; the titles-only variant returns just the T
       * entry.
       */
      public String getSearchBooksAllData(String cat, String title, String publisher, String author) {
          return getSearchBooks(true, cat, title, publisher, author);
      }
      public String getSearchBooksTitlesOnly(String cat, String title, String publisher, String author) {
          return getSearchBooks(false, cat, title, publisher, author);
      }

}
