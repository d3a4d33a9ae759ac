/*
 * Holds one solution-view record (guid, book, chapter, section, problem set, problem number, page
 * and view count) and renders HTML fragments for it. The constructor looks up book metadata once
 * through BookInfoManager. getBook and getBookImage build markup from that lookup and return an
 * empty string when the lookup failed or no book was given. getPnList renders the problems that
 * callers have added to the list returned by getListOfProblems.
 */
package belroria.subscriber.stats;

import belroria.BookInfo;
import belroria.BookInfoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

public class SolutionStat {
	String book;
	String chap;
	String sec;
	String probSet;
	String pn;
	String guid;
	int page;  
	/**
	 * Null when book is null or empty, or when the lookup threw; both HTML getters check it first.
	 */
	BookInfo _bookinfo;
	int viewCount;
	/**
	 * Starts empty and is filled only through the list that getListOfProblems hands out.
	 */
	List<String> listOfProblems;
	
	public SolutionStat(String guid, String book, String chap, String sec, String probSet, String pn, int page, int viewCount) {
		listOfProblems = new ArrayList<String>();	
		this.guid = guid;
		this.book = book;
		this.chap = chap;
		this.sec = sec;
		this.probSet = probSet;
		this.pn = pn;
		this.page = page;
		this.viewCount = viewCount;
		
		// Lookup failures are logged and swallowed, so construction never fails on an unknown book
		// code.
		if(book != null && book.length()>0) {
			try {
				_bookinfo = BookInfoManager.getInstance().getBookInfo(book);
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).info("Error creating bookinfo", e);
			}
		}
	}
	
	public String getBook() {
		if (_bookinfo != null) {
			String fn = _bookinfo.getImageFile();
			
			String overlay = "<div>Title: " + _bookinfo.getTitle() + "</div>"
			+ "<div>Author: " + _bookinfo.getAuthor() + "</div>";
			
			// Builds an anchor whose mouseover calls overlib with the title/author overlay and
			// calls nd() on mouse-out; the link goes to the book index for the text code and wraps
			// the cover image.
			String html = "<a onMouseOut='return nd()' onmouseover='overlib(\"" + overlay
			+ "\",FGCLASS, \"ol_default_style\")' href='/help/bookindexes/" + _bookinfo.getTextCode()
			+ "'><p class='book_info'>" + " <img src='/images/books/" +  fn + "'/>"
			+ "</p></a>";

			return html;
		}  
		return "";
	}

	/**
	 * Changes only the stored code; _bookinfo keeps the constructor's lookup, so getBook and
	 * getBookImage still describe the original book.
	 */
	public void setBook(String book) {
		this.book = book;
	}

	public String getBookImage() {
		if (_bookinfo != null) {
			String fn = _bookinfo.getImageFile();
			return "<img src='/images/books/" + fn + "'/>";
		}  
		return "";
	}

	public String getChap() {
		return chap;
	}

	public void setChap(String chap) {
		this.chap = chap;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPn() {
		return pn;
	}

	public void setPn(String pn) {
		this.pn = pn;
	}

	public String getProbSet() {
		return probSet;
	}

	public void setProbSet(String probSet) {
		this.probSet = probSet;
	}

	public String getSec() {
		return sec;
	}

	public void setSec(String sec) {
		this.sec = sec;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@Override
	public String toString() {
		return guid;
	}
	
	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	/**
	 * Returns the field itself, so items callers add show up in getPnList.
	 */
	public List<String> getListOfProblems() {
		return listOfProblems;
	}
	
	/**
	 * Each problem becomes a list item linking to the tutor page by this record's guid; with no
	 * problems the result is an empty ul inside the wrapper div.
	 */
	public String getPnList() {
		String html="";
		for(Iterator<String> st=getListOfProblems().iterator(); st.hasNext();) {
			String pn = st.next();
			if(html.length() > 0)
				html += ", ";
			html += "<li><a href='/tutor/index.html?pid=" + guid + "'>" + pn + "</a></li>";
		}
		html = "<div class='user_stats_list'><ul>" + html;
		html += "</ul></div>";
		return html;
	}
}
