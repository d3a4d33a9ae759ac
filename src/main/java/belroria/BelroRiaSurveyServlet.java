/*
 * Stores a submitted survey as a new user_survey row, then sends the browser back to the page it
 * started from. The start page comes from the belroria_startpage cookie and falls back to a fixed
 * page when it is missing or when hasWebScheme rejects it. Every request parameter with a real
 * answer is copied into a matching column. After saving, a long-lived cookie marks the survey done
 * and a small script page redirects.
 */
package belroria;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetUpdateHandlerDefaultImpl;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbStringList;

public class BelroRiaSurveyServlet extends HttpServlet {
  public void init() {
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doPost(request,response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      String sStartPage = "";
      boolean bFound = false;
      Cookie[] cookies = request.getCookies();    
      for(int iC=0;cookies != null && iC < cookies.length; iC++) {
        Cookie cookie = cookies[iC];
   
        if(cookie.getName().equals("belroria_startpage")) {
          sStartPage = cookie.getValue();
          bFound = true;
          break;
        }
      }
      
      // hasWebScheme accepts relative links and http or https ones; anything else, e.g. ftp:x, is
      // replaced by the default.
      if(sStartPage == null || sStartPage.length() == 0 || !hasWebScheme(sStartPage)) {
        sStartPage = "http:/staging/home/probind2.jsp?booktitle=stewart99&beta=true";   
      }
      
      String sDs = BelroRiaProperties.getInstance().getDataSource();
      DataSource source = DataSourceManager.getInstance().getDataSource(sDs);
      // The query is used for its column layout; a new row is appended and row 0 is taken, which
      // is that new row when no saved row has key -1.
      SbRecordSet rs = source.getSbDBConnection().createRecordSet("", "select * from user_survey where survey_key = -1");
      rs.getColumn("survey_key").setIsKey();
      SbRecordSetRow row = new SbRecordSetRow(rs);
      rs.addRow(row);
      
      row = rs.getRow(0);
      
      // add one survey value;  startpage
      row.setColumnValue("startpage", sStartPage);
      
      // add all other survey values
      Enumeration en = request.getParameterNames();
      while(en.hasMoreElements()) {
        String sName = (String) en.nextElement();
        String sVal  = request.getParameter(sName);
        try {
          
          // Placeholder answers that start with --- or equal select or Please Rate are skipped, so
          // their column stays unset.
          if(sVal != null && !sVal.startsWith("---") && !sVal.equals("select") && !sVal.equals("Please Rate")) {
            sVal = belroria.BelroRiaUtilities.getEscapedText(sVal);
            row.setColumnValue(sName,sVal);
          }
        }catch(SbException se) {
          // ignore, means column trying to set does not exist;  usually a question without
          // a condition, hence it wont be in the database.
        }
      }
      

      class UpdateHandler extends SbRecordSetUpdateHandlerDefaultImpl {
        public UpdateHandler(SbRecordSet rs) throws SbException {
          super(rs,"user_survey");
        }
        
        /**
         * Runs each query built by the default handler against the same data source; a failure is
         * logged and reported as false.
         */
        public boolean sendToServer(String sQuery) {
          try {
            source.getSbDBConnection().createQuery("user_survey", sQuery).executeQuery();
            return true;
          }catch(Exception e) {
            SbLogger.postMessage("Error saving survey","error",e);
            return false;
          }
        }
        
      }
      
      rs.saveData(new UpdateHandler(rs));
      
      // one survey per site, needs to be a very long lived cookie;  4 WEEKS
      Cookie cookie = new Cookie("belroria_user_survey", "complete");
      // 60*60*24*28 = 2,419,200 seconds, that is 28 days.
      cookie.setMaxAge(60*60*24*28);  
      cookie.setPath("/");
      response.addCookie(cookie);
      
      // start page is placed in a script string literal, so escape it
      String sStartPageJs = sStartPage.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
      
      SbStringList sbl = new SbStringList();
      sbl.addElement("<html>");
      sbl.addElement("<script>");
      sbl.addElement("    document.location.href = '" + sStartPageJs + "'");
      sbl.addElement("</script>");
      sbl.addElement("</html>");
      
      response.setContentType("text/html");
      response.getWriter().write(sbl.toString("\n"));
      response.getWriter().flush();
    }catch(Exception e) {
      e.printStackTrace();
      throw new ServletException(e);
    }
  }

  /**
   * No colon means a relative link; a colon after /, ? or # belongs to the path or query, e.g.
   * /a?b=c:d; otherwise the text before the colon must be http or https, in any letter case.
   */
  private static boolean hasWebScheme(String sUrl) {
    int iColon = sUrl.indexOf(':');
    if(iColon < 0) {
      return true;
    }
    String sBefore = sUrl.substring(0, iColon);
    if(sBefore.indexOf('/') >= 0 || sBefore.indexOf('?') >= 0 || sBefore.indexOf('#') >= 0) {
      return true;
    }
    return sBefore.equalsIgnoreCase("http") || sBefore.equalsIgnoreCase("https");
  }
  
}
