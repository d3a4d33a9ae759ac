/*
 * Help item of type "workbook" whose grade level is read from the book info of a text code taken
 * from its own file path.
 */
package belroria.inmh;

import belroria.BookInfoManager;
import belroria.BelroRiaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbUtilities;

public class INeedMoreHelpItemWorkbook extends INeedMoreHelpItem {

	Logger _logger = LoggerFactory.getLogger(INeedMoreHelpItemWorkbook.class);
	
	public INeedMoreHelpItemWorkbook() {
		super();
	}
	
	public INeedMoreHelpItemWorkbook(String file, String title) {
		super("workbook", file, title);
	}

	@Override
	public int getGradeLevel() {
		getFile();
		// The text code is one "/"-separated token of the file path. If the book info lookup
		// throws, the error is logged and -1 is returned.
		String textCode = SbUtilities.getToken(this.getFile(),1,"/");
		
		try {
			return BookInfoManager.getInstance().getBookInfo(textCode).getGradeLevel();
		}
		catch(BelroRiaException hme) {
			_logger.error("Error getting grade level", hme);
			return -1;
		}
	}
}
