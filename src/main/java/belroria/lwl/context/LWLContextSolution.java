/*
 * Builds the direction sentence for a solution URL: the problem id after "pid=" names a book,
 * whose default category fills a template. When that category is null or empty the book's text
 * code is used instead. Errors, including a URL with no "pid=", are logged and give an empty
 * string.
 */
package belroria.lwl.context;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaLogger;
import belroria.ProblemID;
import belroria.util.VelocityTemplateFromStringManager;

import java.util.HashMap;
import java.util.Map;

/** Solution Context for a student that is integrated via URL into LWL.
 *
 */

public class LWLContextSolution extends LWLContext {
 
  @Override
  public String getDirection() {
      try {
    	  String key = "pid=";
          // Everything after the first "pid=" becomes the problem id, including any later
          // parameters; for "/tutor/?pid=abc" the id string is "abc". A missing key throws into
          // the catch below.
          int pidLoc = url.indexOf(key);
          if (pidLoc == -1)
              throw new BelroRiaException("Invalid solution context: " + url);
          String spid = url.substring(pidLoc + key.length());
          ProblemID pid = new ProblemID(spid);

          String textCode = pid.getBook();
          BookInfo bookInfo = BookInfoManager.getInstance().getBookInfo(textCode);
          String category = bookInfo.getDefaultCategory();
          // The fallback keeps the sentence from rendering with an empty category.
          if(category == null || category.length() == 0) {
          	category = bookInfo.getTextCode();
          }
          
          Map<String,String> map = new HashMap<String, String>();
          
          map.put("category", category);
          String contextDirection = VelocityTemplateFromStringManager.getInstance().processTemplate(contextText,map);
          
          return contextDirection;
      }
      catch(Exception e) {
          BelroRiaLogger.logMessage(e,"Error getting direction");
      }
      return "";
  }
  
  
  public LWLContextSolution(String type,String url) {
  	super(type,url);
  }
  
  /**
   * Template for getDirection; $category is filled from the book lookup.
   */
  String contextText = "Please view the $category solution before solving the problem.";
}
