/*
 * Holds one book row from BOOKINFO. The row constructor copies the code, name, image file, author,
 * publication date and publisher columns by name and keeps the row itself. The two toString forms
 * build the labels shown for the book, one of them with a count appended.
 */
package belroria.echo2;

import sb.client.data.SbRecordSetRow;
import sb.util.SbException;

/** Represents a book as defined by the Belroria database
 * 
 * BOOKINFO
 *
 */

class BookData {
    String textName;
    String textCode;
    String bookImage;
    String author;
    String pubdate;
    String publisher;
    SbRecordSetRow row;
    /**
     * This is 0 after the row constructor; setCount replaces it, and toStringWithCount displays
     * it.
     */
    int count;
    
    public BookData() {
    	this.textName = this.textCode = "";
    }

    public BookData(String tc) {
    }

    public BookData(SbRecordSetRow row) throws SbException {
	this.row = row;
	this.textCode = row.getString("textcode");
	this.textName = row.getString("textname");
	this.bookImage = row.getString("imagefile");
	this.author = row.getString("author");
	this.pubdate = row.getString("pubdate");
	this.publisher = row.getString("publisher");
	this.count=0;
    }

    /**
     * For example, code "ABC", name "Algebra" and count 4 give "ABC (Algebra)  [4]", with two
     * spaces because both pieces add one.
     */
    public String toStringWithCount() {
    	String c = "";
    	c = " [" + count + "]";
    	return this.textCode + " (" + this.textName + ") " + c;
    }
	@Override
	public String toString() {
	    return this.textCode + " (" + this.textName + ")";
	}
	
	
	public String getAuthor() {
	    return this.author;
	}
	public String getBookImage() {
	    return this.bookImage;
	}
	public String getPubdate() {
	    return this.pubdate;
	}
	public String getTextCode() {
	    return this.textCode;
	}
	public String getTextName() {
	    return this.textName;
	}
	
	public String getPublisher() {
	    return this.publisher;
	}
	
	public SbRecordSetRow getRow() {
	    return this.row;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
