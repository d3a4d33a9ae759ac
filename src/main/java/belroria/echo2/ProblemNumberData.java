package belroria.echo2;

import sb.util.SbException;

/** 
 * ProblemNumberData
 *
 * stores a problem number for a given page number, problem set, etc 
 * in a given book.
 * 
 */
class ProblemNumberData {
	String title;
	String guid;
	int page;
	PageNumberData parent;
    
    public ProblemNumberData(PageNumberData parent, String title, String guid, int page) throws SbException {
	
    	this.parent = parent;
    	this.title = title;
    	this.guid = guid;
    	this.page = page;
    } 
    
    @Override
    public String toString() {
        return "Problem Number: " + title + " ( page: " + page + ")";
    }
    
    public int getPage() {
    	return page;
    }

    public PageNumberData getPageNumber() {
        return this.parent;
    }

    public String getTitle() {
        return this.title;
    }

    public String getGuid() {
        return this.guid;
    }
}
