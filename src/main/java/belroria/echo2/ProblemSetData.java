/*
 * Holds one problem set of a section: its title, its parent section and a count from the caller,
 * shown as "Problem Set: title [count]". getSection leads back up through the chapter to the book.
 */
package belroria.echo2;

import sb.util.SbException;

/**
 * ProblemSetData
 *
 * stores a problemset for a given section in a given book
 * 
 */
class ProblemSetData {
	String title;
	int count;
	SectionData parent;
    
    public ProblemSetData(SectionData parent, String title, int count) throws SbException {
	    this.parent = parent;
	    this.title = title;
	    this.count = count;
    } 
    @Override
    public String toString() {
        return "Problem Set: " + title + " [" + count + "]";
    }

    public int getCount() {
        return count;
    }

    public SectionData getSection() {
        return this.parent;
    }
    public String getTitle() {
        return this.title;
    }
}
