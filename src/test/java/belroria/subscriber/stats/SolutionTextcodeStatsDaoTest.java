/*
 * Tests SolutionTextcodeStatsDao's monthly totals, both summed over all textcodes and split by
 * textcode, and its top-N query with one row for the remainder. Rows go into
 * solution_textcode_stats under a fresh subscriber key. describe turns results into "textcode date
 * count;" strings so whole lists can be compared at once.
 */
package belroria.subscriber.stats;

import static belroria.chart.UsageTestData.key;
import static belroria.chart.UsageTestData.sql;
import static org.junit.Assert.assertEquals;

import belroria.TestSettings;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SolutionTextcodeStatsDaoTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own DAO.
	 */
	SolutionTextcodeStatsDao dao = new SolutionTextcodeStatsDao();

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	static void stat(String id, String textcode, String day, int views) throws Exception {
		sql("insert into solution_textcode_stats (subscriber_id, textcode, entry_date, view_count) values (?,?,?,?)", id, textcode,
				day, views);
	}

	/**
	 * month is zero-based, as in the Calendar constants.
	 */
	static Calendar day(int year, int month, int date) {
		return new GregorianCalendar(year, month, date);
	}

	static String describe(List<SolutionTextcodeStatsDao.SolutionTextcodeStat> stats) {
		StringBuilder sb = new StringBuilder();
		for (SolutionTextcodeStatsDao.SolutionTextcodeStat s : stats)
			sb.append(s.getTextcode()).append(' ').append(s.getEntryDate()).append(' ').append(s.getCount()).append(';');
		return sb.toString();
	}

	@Test
	public void monthlyTotalsRunOverTheYearEndWithWholeMonths() throws Exception {
		String id = key("d");
		// The rows on 2008-10-31 and 2009-03-01 lie just outside the widened range, so they test
		// both edges.
		stat(id, "ALG", "2008-10-31", 9);
		stat(id, "ALG", "2008-11-01", 1);
		stat(id, "GEO", "2008-11-30", 2);
		stat(id, "ALG", "2008-12-31", 3);
		stat(id, "GEO", "2009-02-28", 4);
		stat(id, "GEO", "2009-03-01", 8);
		// from the middle of November to the start of February: whole months Nov to Feb, January has no row
		assertEquals("all 2008-11-01 3;all 2008-12-01 3;all 2009-02-01 4;",
				describe(dao.getMonthlyStatsForSubscriber(id, day(2008, Calendar.NOVEMBER, 15), day(2009, Calendar.FEBRUARY, 1))));
		// Per-textcode rows come in month order, then by textcode within a month.
		assertEquals("ALG 2008-11-01 1;GEO 2008-11-01 2;ALG 2008-12-01 3;GEO 2009-02-01 4;",
				describe(dao.getMonthlyStatsByTextcodeForSubscriber(id, day(2008, Calendar.NOVEMBER, 15), day(2009, Calendar.FEBRUARY, 1))));
	}

	@Test
	public void topTenThenOneRowForTheRemainder() throws Exception {
		String id = key("d");
		for (int i = 1; i <= 12; i++)
			stat(id, "T" + (i < 10 ? "0" : "") + i, "2008-10-" + (i < 10 ? "0" : "") + i, 100 - i);
		// T12's November row is outside October and must not join the remainder.
		stat(id, "T12", "2008-11-01", 50);
		Calendar begin = day(2008, Calendar.OCTOBER, 1), end = day(2008, Calendar.OCTOBER, 31);

		List<SolutionTextcodeStatsDao.SolutionTextcodeStat> top = dao.getTopStatsByTextcodeForSubscriber(id, 10, begin, end);
		assertEquals(11, top.size());
		assertEquals("T01 2008-10-01 99;", describe(top.subList(0, 1)));
		assertEquals("T10 2008-10-01 90;", describe(top.subList(9, 10)));
		// The remainder row names its 2 books (T11, T12) and sums 89 + 88 = 177, dated at the
		// month's start.
		assertEquals("other (2) 2008-10-01 " + (89 + 88) + ";", describe(top.subList(10, 11)));

		// ten or fewer books: no remainder row
		assertEquals(2, dao.getTopStatsByTextcodeForSubscriber(id, 10, begin, day(2008, Calendar.OCTOBER, 2)).size());
	}
}
