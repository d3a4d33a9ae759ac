/*
 * Picks a ProblemIndexWriter by template name: null gives the dynamic writer with no properties,
 * "secondary" gives the static writer with no arguments, and any other name a static writer for
 * that name.
 */
package belroria.book;

import belroria.BelroRiaException;

public class ProblemIndexWriterFactory {

	public static ProblemIndexWriter getProblemIndexWriterFor(String templateName) throws BelroRiaException {
	    
		if(templateName == null) 
			return new ProblemIndexWriterImplDynamic(null);
		else if (templateName.equals("secondary")) 
			return new ProblemIndexWriterImplStatic();
		else 
			return new ProblemIndexWriterImplStatic(templateName);
	}

}
