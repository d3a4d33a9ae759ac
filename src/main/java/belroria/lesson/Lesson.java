/*
 * Loads a lesson HTML file from the web base for a book, chapter and section. It keeps only the
 * lines between the body tags and rewrites help anchors into inert links that carry a helpfor
 * query. The constructor does all the work, and getText returns the stored result.
 */
package belroria.lesson;

import belroria.BelroRiaException;
import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;

import java.io.File;

import sb.util.SbFile;

public class Lesson {
	String _text;
	
	public Lesson(String book, int chapter, int section)  throws BelroRiaException {
		
		try {
			
			String blc = book.toLowerCase();
			
			// For book "Algebra", chapter 3, section 2 this gives <web
			// base>/gt/lessons/algebra/algebra_lesson_3-2.html.
			String fileName = BelroRiaProperties.getInstance().getBelroRiaWebBase() + 
			      "/gt/lessons/" + blc + "/" + blc + "_lesson_" + chapter + "-" + section + ".html";
			
			BelroRiaLogger.logMessage("info", "Reading GT Lesson: " + fileName, "");
			_text = readText(fileName);
		} catch (Exception e) {
			throw new BelroRiaException(e,"Error during create of Lesson");
		}
    }
    
    private String readText(String name) throws Exception {
    	File file = new File(name);
    	// A missing file gives empty lesson text rather than an error.
    	if (!file.exists())
    		return "";
    	
        String text = readJustBody(new SbFile(file).getFileContents().getArray());
        text = replaceINeedMoreHelpAnchors(text);
        
        return text;
    }
    
    private String replaceINeedMoreHelpAnchors(String text) {
		
		try {
			int iIndexCurrent = 0;
			while (true) {
				int iIndexSrc = text.toLowerCase().indexOf(
						"<a href=\"/belroria_textbook/inmh", iIndexCurrent);
				if (iIndexSrc == -1) {
					return text;
				}
					

				// Skipping the 9 characters of <a href=" puts the path first, so the text up to
				// the next quote is the full help path.
				String sStartOfSrc = text.substring(iIndexSrc + 9);
				int iIndexEnd = sStartOfSrc.indexOf("\"");
				String sFullPath = sStartOfSrc.substring(0, iIndexEnd);

				iIndexEnd = sStartOfSrc.indexOf(">");
					
				String sToken = sFullPath;

				String newAnchor = "<a class='no_link' href='javascript:void(0);' _href='/inmh?helpfor=" + sToken + "'>"; 

				String sLeft = text.substring(0, iIndexSrc);
				// The opening tag's > sits at iIndexSrc + 9 + iIndexEnd, so the extra 1 also drops
				// it and the whole original opening tag is replaced.
				String sRight = text.substring(iIndexSrc + 10 + iIndexEnd);

				text = sLeft + newAnchor + sRight;
				// Resuming the search after the new anchor keeps it from being matched again.
				iIndexCurrent = sLeft.length() + newAnchor.length();
			}
			
		} catch (Exception e) {
			BelroRiaLogger.logMessage(e, "error replacing inmh tokens in lesson");
			return "";
		}
	}

    /**
     * The lines holding <body> and </body> are themselves dropped, and with no <body> line the
     * result is empty.
     */
    private String readJustBody(String[] text) {
        StringBuffer sbRet = null;
        for(int i=0;i<text.length;i++) {
            String line = text[i];
            if (line.indexOf("<body>") > -1) {
                sbRet = new StringBuffer();
            }
            else if (line.indexOf("</body>") > -1) {
                break;
            }
            else {
                if (sbRet != null) {
                    sbRet.append(line+"\n");
                }
            }
        }
        if (sbRet != null) {
            return sbRet.toString();
        } else {
            return "";
        }
    }
    
    public String getText() {
    	
    	return _text;
    }
}
