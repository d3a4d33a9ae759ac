/*
 * Holds one chapter: its title, the book it belongs to and a count passed in by the caller, which
 * toString shows as "Chapter: title [count]".
 */
package belroria.echo2;

import sb.util.SbException;

/**
 * ChapterData
 *
 * stores the contents of the CHAPTERS table for a given book
 * 
 */
class ChapterData {
	String chapterName;
	BookData book;
	int count;
    
    public ChapterData(BookData book, String title, int count) throws SbException {
	
    	this.book=book;
    	this.chapterName = title;
    	this.count=count;
    }
    
    public String getChapterName() {
        return this.chapterName;
    }
    
    @Override
    public String toString() {
        return "Chapter: " + this.chapterName + " [" + count + "]";
    }
    
    /**
     * Returns the same field as getChapterName.
     */
    public String getTitle() {
        return this.chapterName;
    }

	public BookData getBook() {
		return book;
	}

	public int getCount() {
		return this.count;
	}
}
