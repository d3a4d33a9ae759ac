package belroria;

import belroria.search.HMIndexSearcher;
import belroria.search.Hit;
import belroria.solution.SolutionReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.util.SbUtilities;

/** Get book information from the solution reader, with caching
 * 
 *
 */
public class BookInfoManager {
	
	// instance
	private static BookInfoManager	__instance;
	
	// return singleton instance for this class
	public static synchronized BookInfoManager getInstance() {
		if (__instance == null) {
			__instance = new BookInfoManager();
		}
		return __instance;
	}
	
	// book cache
	Map<String,BookInfo> _mapBooks = new HashMap<String,BookInfo>();
	
	// catagory cache
	Map<String,List<BookInfo>> _mapCatagories = new HashMap<String,List<BookInfo>>();
	
	// can't be constructed outside of this class
	private BookInfoManager() {
		
	}
	
	/** Flush book and category information
	 * 
	 */
	public synchronized void flushCache() {
		_mapBooks.clear();
		_mapCatagories.clear();

	}
	
	/** Get information about a single book.  INFO is loaded through the solution reader on
	 * 	the first reference and cached to provide fast performance.
	 * 
	 * @param sBookKey - a book key (ex., "BLITZER09")
	 * @return BookInfo object
	 * @throws BelroRiaException 
	 */
	public synchronized BookInfo getBookInfo(String sBookKey) throws BelroRiaException {
		try {
			if (_mapBooks.containsKey(sBookKey)) {
				return _mapBooks.get(sBookKey);
			}
			SolutionReader reader = SolutionManager.getInstance().getSolutionReader();		
			BookInfo bookInfo = reader.getBookInfo(sBookKey);
			_mapBooks.put(sBookKey,bookInfo);
			return bookInfo;
		}
		catch(BelroRiaException he) {
			throw he;
		}
		catch(Exception e) {
			throw new BelroRiaException(e,"Error while getting book information for: " + sBookKey + "  " + e.getMessage());
		}
	}
	
	/** Get information for all books in a category
	 * 
	 * @param sCatagory - book catagory
	 * @return list of BookInfo objects for book catagory 
	 * @throws BelroRiaException
	 */
	public synchronized BookInfo[] getBooksInCatagory(String sCatagory) throws BelroRiaException {
		List<BookInfo> list = _mapCatagories.get(sCatagory);
		if (list == null) {
			list = new ArrayList<BookInfo>();
			try {
				SolutionReader reader = SolutionManager.getInstance().getSolutionReader();
				String[] asBooks = reader.getBooksInCatagory(sCatagory);
				for (int i=0; i < asBooks.length; i++) {
					BookInfo info = getBookInfo(asBooks[i]);
					list.add(info);
				}
				_mapCatagories.put(sCatagory, list);
			}
			catch(Exception e) {
				throw new BelroRiaException(e, "Error getting available book information for catagory: " + sCatagory);
			}
		}
		return list.toArray(new BookInfo[0]);
	}
	
	/** Searches for book titles (authors, publisher, etc) that are apart of 'search'.
	 * 
	 * @param search text to search the book index for
	 * @return matching books, without duplicates
	 * @throws Exception
	 */
	public BookInfo[] searchForBooks(String search) throws Exception {
		Hit [] hits = HMIndexSearcher.getInstance().searchFor("book",search);
		
		List<BookInfo> matches = new ArrayList<BookInfo>();
		for(int i=0, t=hits.length;i<t;i++) {
			
			BookInfo bi = getBookInfo(hits[i].getName());
			if(!matches.contains(bi)) {
				matches.add(bi);
			}
		}
		
		return matches.toArray(new BookInfo[matches.size()]);
	}
	
	// for testing only	
	public static void main(String[] as) {
		try {
			SbUtilities.isStandAlone(true);
			getInstance().searchForBooks("algebra");
		
			BookInfo info = BookInfoManager.getInstance().getBookInfo("LARSON98");
			System.out.println("OK: " + info.getComments());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
