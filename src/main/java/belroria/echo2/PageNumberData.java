package belroria.echo2;

import sb.util.SbException;

/**
 * Page Number Data
 *
 * stores a specific page number for a given objective group (problem-set) for a given section 
 * in a given book
 * 
 */
class PageNumberData implements DataCounter {
	int page;
	int count;
	ProblemSetData parent;
    
    public PageNumberData(ProblemSetData parent, int page, int cnt) throws SbException {
    	this.parent = parent;
    	this.count=cnt;
    	this.page = page;
    }
    
    @Override
    public String toString() {
        return "Page: " + page + " [" + count + "]";
    }

    public int getPage() {
        return this.page;
    }

    public ProblemSetData getProblemSet() {
        return this.parent;
    }

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void setCount(int count) {
		this.count = count;	
	}
}
