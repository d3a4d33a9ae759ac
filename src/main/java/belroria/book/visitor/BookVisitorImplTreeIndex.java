/*
 * Writes a four-level tree of static HTML index pages for one book at a time. The levels are: a
 * book page listing chapters, a page for each chapter listing its sections, a page for each
 * section listing its problem sets, and a page for each problem set linking to every problem's
 * solution. Each level queries SOLUTIONS for distinct values under its parent and writes the child
 * pages before writing its own page. Its own page is rendered through BookIndexTreeIndexVelocity
 * with a breadcrumb list that grows by one link per level. visitBook sets the per-book state in
 * fields, so one instance handles books one after another.
 */
package belroria.book.visitor;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.book.BookIndexTreeIndexLink;
import belroria.book.BookIndexTreeIndexVelocity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbFile;

public class BookVisitorImplTreeIndex implements BookVisitor {

	File _outputBaseDir;
	BookIndexTreeIndexVelocity _templateWriter;
	String _textCode;
	File _outputTextDir;
	BookInfo _bookInfo;
	String _title;
	
	/**
	 * Creates the base directory if it is missing; the bookindexes2 subdirectory is created later
	 * by mkdirs, along with each book's folder.
	 */
	public BookVisitorImplTreeIndex(String outputDir) throws IOException, BelroRiaException {
		_outputBaseDir = new File(outputDir);
		if(!_outputBaseDir.exists())
			_outputBaseDir.mkdirs();
		_outputBaseDir = new File(_outputBaseDir,"/bookindexes2");
		SbLogger.postMessage("Output directory: " + _outputBaseDir.getCanonicalPath(), "indexes");
	}
	
	@Override
	public void visitBook(BookInfo book) throws Exception {
		_bookInfo = book;
		_textCode = _bookInfo.getTextCode();
		_title = _bookInfo.getTitle();
		
		// A null or empty text code is rejected before it can name a directory or appear in a
		// query.
		if(_textCode == null || _textCode.length() == 0)
			throw new BelroRiaException("Cannot visit book with empty title '" + _bookInfo.getTextCode());
		
		SbLogger.postMessage("Creating indexes for: " + _textCode, "indexes");
				
		// The book's folder name is the makeGUID form of its text code.
		String tcfn = BelroRiaUtilities.makeGUID(_textCode);
		
		_outputTextDir = new File(_outputBaseDir, tcfn);
		SbLogger.postMessage("Deleting: " + _outputTextDir.getCanonicalPath(), "indexes2");
		
		// Clears earlier pages for this book first, so pages for chapters or sections no longer in
		// SOLUTIONS do not remain.
		SbFile.deleteChildren(_outputTextDir);
		_outputTextDir.mkdirs();
		
		
		_templateWriter = new BookIndexTreeIndexVelocity();		
		
		// index.html for book, links to chapters
		String sql = "select distinct chaptertitle,cast(chaptertitle as UNSIGNED) as sortnum from SOLUTIONS where booktitle = '" + sqlEscape(_textCode) + "'" +
				    " order by sortnum";
		
		List<BookIndexTreeIndexLink> bread = new ArrayList<BookIndexTreeIndexLink>();
		// The breadcrumb starts with the site home and this book's index; each lower level copies
		// this list and appends one link.
		bread.add(new BookIndexTreeIndexLink("Home", "/index.html"));
		bread.add(new BookIndexTreeIndexLink(_bookInfo.getTitle(), "./index.html"));
		
		// Casting the title to UNSIGNED sorts chapters by number, so chapter 2 comes before
		// chapter 10.
		SbRecordSet rsChaps = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		List<BookIndexTreeIndexLink> list = new ArrayList<BookIndexTreeIndexLink>();
		
		for(int i=0;i<rsChaps.getTotalRowCount();i++) {
			SbRecordSetRow chap = rsChaps.getRow(i);
			
			String label ="Chapter " + chap.getString("chaptertitle");
			String anchor = "chapter_" + chap.getString("chaptertitle") + ".html";
			
			BookIndexTreeIndexLink link = new BookIndexTreeIndexLink(label, anchor);
			list.add(link);
			
			// Each chapter page, with everything below it, is written inside the loop, before the
			// book's own index page.
			createChapterFile(bread, chap.getString("chaptertitle"));
		}
		
		String out = _templateWriter.processTemplate(bread, "Chapters of: " + _bookInfo.getTitle(), _bookInfo, list);
		
		String filename = "index.html";
		SbFile sbfile = new SbFile(new File(_outputTextDir,filename));
		sbfile.setFileContents(out);
		sbfile.writeFileOut();
		
	}
	
	private void createChapterFile(List<BookIndexTreeIndexLink> parentBread, String chap) throws Exception {
		
		String sql = "select distinct sectiontitle,cast(sectiontitle as UNSIGNED) sortnum from SOLUTIONS where booktitle = '" + sqlEscape(_textCode) + "'" +
			    " and chaptertitle = '" + sqlEscape(chap) + "'" +
			    " order by sortnum";			
		
		List<BookIndexTreeIndexLink> bread = new ArrayList<BookIndexTreeIndexLink>();
		bread.addAll(parentBread);

		// Chapter file names keep their case, unlike section and problem-set names; the link built
		// in visitBook uses the same form, so the two match.
		String filename = "chapter_" + chap + ".html";
		bread.add(new BookIndexTreeIndexLink("Chapter " + chap, filename));
		
		SbRecordSet rsSecs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		List<BookIndexTreeIndexLink> list = new ArrayList<BookIndexTreeIndexLink>();
		
		for(int i=0;i<rsSecs.getTotalRowCount();i++) {
			SbRecordSetRow r = rsSecs.getRow(i);
			String section=r.getString("sectiontitle");
			String label = "Section " + section;
			// The link must equal the filename built in createSectionFile; chapter "3" and section
			// "2A" both give "section_3_2a.html".
			String anchor = ("section_" + chap + "_" + section + ".html").toLowerCase();
			
			createSectionFile(bread,chap,section);
			
			BookIndexTreeIndexLink link = new BookIndexTreeIndexLink(label,anchor);
			list.add(link);
			
		}
		
		String out = _templateWriter.processTemplate(bread, "Sections of Chapter " + chap, _bookInfo, list);
		
		SbFile sbfile = new SbFile(new File(_outputTextDir, filename));
		sbfile.setFileContents(out);
		sbfile.writeFileOut();
		
		
	}
	
	private void createSectionFile(List<BookIndexTreeIndexLink> parentBread, String chap, String sect) throws Exception {
		String sql = "select distinct problemset,cast(problemset as UNSIGNED) as sortnum from SOLUTIONS where booktitle = '" + sqlEscape(_textCode) + "'" +
		    " and chaptertitle = '" + sqlEscape(chap) + "'" +
		    " and sectiontitle = '" + sqlEscape(sect) + "'" +
		    " order by sortnum";
		
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		
		List<BookIndexTreeIndexLink> bread = new ArrayList<BookIndexTreeIndexLink>();
		bread.addAll(parentBread);
		// Lowercased so it matches the link that createChapterFile builds for this section.
		String filename = ("section_" + chap + "_" + sect + ".html").toLowerCase();
		bread.add(new BookIndexTreeIndexLink("Section " + sect, filename));
		
		List<BookIndexTreeIndexLink> list = new ArrayList<BookIndexTreeIndexLink>();
		
		for(int i=0;i<rs.getTotalRowCount();i++) {
			SbRecordSetRow r = rs.getRow(i);
			String ps=r.getString("problemset");
			String label = "Problem Set " + ps;
			// Must match the filename built in createProblemSetFile, which applies the same
			// makeGUID call and lowercasing.
			String anchor = BelroRiaUtilities.makeGUID("problems_" + chap + "_" + sect + "_" + ps + ".html").toLowerCase();
			
			createProblemSetFile(bread,chap,sect,ps);
			
			BookIndexTreeIndexLink link = new BookIndexTreeIndexLink(label, anchor);
			list.add(link);
		}
		
		String out = _templateWriter.processTemplate(bread, "Problem sets of Section " + sect, _bookInfo, list);
		
		SbFile sbfile = new SbFile(new File(_outputTextDir, filename));
		sbfile.setFileContents(out);
		sbfile.writeFileOut();		
	}
	
	private void createProblemSetFile(List<BookIndexTreeIndexLink> parentBread, String chap, String sect, String probSet) throws Exception {
		
		// The second sort key, problemnumber, orders rows whose numeric sort values are equal.
		String sql = "select PROBLEMINDEX, PROBLEMNUMBER,cast(PROBLEMNUMBER as UNSIGNED) as sortnum  from SOLUTIONS where booktitle = '" + sqlEscape(_textCode) + "'" +
			    " and chaptertitle = '" + sqlEscape(chap) + "'" +
			    " and sectiontitle = '" + sqlEscape(sect) + "'" +
			    " and problemset = '" + sqlEscape(probSet) + "'" +
			    " order by sortnum, problemnumber";
			
		List<BookIndexTreeIndexLink> bread = new ArrayList<BookIndexTreeIndexLink>();
		bread.addAll(parentBread);
		
		String filename = BelroRiaUtilities.makeGUID("problems_" + chap + "_" + sect + "_" + probSet + ".html").toLowerCase();
		bread.add(new BookIndexTreeIndexLink("Problem Set " + probSet, filename));
		
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		
		List<BookIndexTreeIndexLink> list = new ArrayList<BookIndexTreeIndexLink>();
		
		for(int i=0;i<rs.getTotalRowCount();i++) {			
			SbRecordSetRow r = rs.getRow(i);
			String pi = r.getString("problemindex");
			String pn = r.getString("problemnumber");
			String label = "Problem: " + pn;
			
			// Each problem's link points to the full solution path derived from its problem index.
			ProblemID pid = new ProblemID(pi);
			
			String anchor =pid.getSolutionPath_Full();			
			BookIndexTreeIndexLink link = new BookIndexTreeIndexLink(label, anchor);
			list.add(link);
		}
		
		String out = _templateWriter.processTemplate(bread, "Problems in Problem Set: " + probSet, _bookInfo, list);
		
		SbFile sbfile = new SbFile(new File(_outputTextDir, filename));
		sbfile.setFileContents(out);
		sbfile.writeFileOut();		
	}

	/**
	 * Doubles backslashes and single quotes so the value stays inside its quoted SQL literal;
	 * O'Brien becomes O''Brien and a\b becomes a\\b. A null input returns null.
	 */
	private static String sqlEscape(String s) {
		if(s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}

}
