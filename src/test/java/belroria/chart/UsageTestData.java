package belroria.chart;

import belroria.BelroRiaProperties;
import belroria.util.UtilTestData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared data of the usage tests (chart, subscriber.stats, htc, ChartServlet): unique keys, SQL on
 * the local database, books with solutions, solution views, and the member folders the charts are
 * written to.
 */
public class UsageTestData {
	private static final List<String> __books = new ArrayList<String>();

	/** A key no other test run uses: prefix + base-36 time + counter */
	public static String key(String prefix) {
		return UtilTestData.key(prefix);
	}

	public static int sql(String sql, Object... params) throws Exception {
		return UtilTestData.sql(sql, params);
	}

	/** A new textcode, whose rows removeBooks() deletes (other tools walk every stored solution) */
	public static String bookKey() {
		String textcode = key("B");
		__books.add(textcode);
		return textcode;
	}

	public static void removeBooks() throws Exception {
		for (String textcode : __books) {
			sql("delete from SOLUTIONS where BOOKTITLE = ?", textcode);
			sql("delete from BOOKINFO where TEXTCODE = ?", textcode);
		}
		__books.clear();
	}

	/** A new book (BOOKINFO row when name is not null) with one solution; returns its textcode */
	public static String book(String name) throws Exception {
		String textcode = bookKey();
		if (name != null)
			sql("insert into BOOKINFO (TEXTCODE, TEXTNAME, IMAGEFILE) values (?,?,?)", textcode, name, textcode + ".gif");
		sql("insert into SOLUTIONS (PROBLEMINDEX, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PROBLEMNUMBER, PAGENUMBER)"
				+ " values (?,?,'1','1','Exercises','1',1)", textcode + "_1_1_Ex_1_1", textcode);
		return textcode;
	}

	/** One view (STATS_SOLUTIONS row) of the book's solution at 'yyyy-MM-dd HH:mm:ss' */
	public static void view(String user, String textcode, String when) throws Exception {
		sql("insert into STATS_SOLUTIONS (USERID, PROBLEMINDEX, ENTRY_DATE) values (?,?,?)", user, textcode + "_1_1_Ex_1_1", when);
	}

	public static File memberDir(String id) {
		BelroRiaProperties props = BelroRiaProperties.getInstance();
		return new File(new File(props.getBelroRiaWebBase(), props.getStaticMembersDir()), id);
	}

	public static File noDataImage(String kind) {
		return new File(BelroRiaProperties.getInstance().getBelroRiaWebBase(), "/usage/no_usage_data_" + kind + ".png");
	}

	/** Removes the member folders that the tests' charts were written to */
	public static void deleteMemberDir(String id) {
		delete(memberDir(id));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
