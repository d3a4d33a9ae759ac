/*
 * Holds one section of a chapter: its title, its parent chapter and a count from the caller, shown
 * as "Section: title [count]".
 */
package belroria.echo2;

import sb.util.SbException;

/**
 * SectionData
 *
 * Stores the section data for a given chapter
 * 
 */
class SectionData {
	String title;
	int count;
	ChapterData parent;
    
    public SectionData(ChapterData parent, String title, int count) throws SbException {
	    this.parent = parent;
	    this.title = title;
	    this.count = count;
    } 
    @Override
    public String toString() {
        return "Section: " + title + " [" + count  + "]";
    }

    public int getCount() {
        return count;
    }

    /**
     * Leads up to the chapter, whose getBook reaches the book.
     */
    public ChapterData getChapter() {
        return this.parent;
    }
    public String getTitle() {
        return this.title;
    }
}
