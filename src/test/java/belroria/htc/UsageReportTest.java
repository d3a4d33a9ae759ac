/*
 * Tests how UsageReport builds a bulk email for a school from its solution views. Each test
 * inserts a subscriber, links it through htc_school to a school id and a teacher in app_user, and
 * records views through UsageTestData. It then builds a campaign as the campaign helper does and
 * reads the stored row back from EMAIL_CAMPAIGN_ADDRESSES.
 */
package belroria.htc;

import static belroria.chart.UsageTestData.book;
import static belroria.chart.UsageTestData.key;
import static belroria.chart.UsageTestData.sql;
import static belroria.chart.UsageTestData.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.chart.UsageTestData;
import belroria.util.BulkEmailCampaign;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.client.data.SbRecordSet;

public class UsageReportTest {
	/**
	 * Seeded from the clock and incremented once per school, so schools in one run get distinct
	 * ids and a new run is unlikely to reuse old ones.
	 */
	static int __school = (int) (System.currentTimeMillis() % 1000000000L);

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	@AfterClass
	public static void removeBooks() throws Exception {
		UsageTestData.removeBooks();
	}

	/** An active school subscriber (htc_school) with one teacher (app_user); returns its id */
	static String school(String name, String teacher) throws Exception {
		String id = key("s");
		int schoolId = __school++;
		// The subscriber is active, of type ST, and expires a year from now, so it is still
		// current when the report runs.
		sql("insert into SUBSCRIBERS (id, password, status, type, school_type, responsible_email, student_email, date_expire)"
				+ " values (?,?,'A','ST',?,'head@school.example','head@school.example', now() + interval 1 year)", id, id, name);
		sql("insert into htc_school (subscriber_id, school_id) values (?,?)", id, schoolId);
		sql("insert into app_user (email, school_id) values (?,?)", teacher, schoolId);
		return id;
	}

	/** The campaign as main builds it: one entry per teacher, views from 2005-07-01 to today */
	static BulkEmailCampaign campaign(String cid, String id, String teacher) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting and then parsing today's date drops the time of day, so the report ends at
		// today's midnight and starts on 2005-07-01.
		UsageReport ur = new UsageReport(id, df.parse(df.format(new Date())), df.parse("2005-07-01"));
		BulkEmailCampaign campaign = BulkEmailCampaign.createBulkEmailCampaign(cid, "title", "title", "");
		campaign.addEntry(teacher, ur.getEmailSubject(), ur.getReportText(teacher));
		return campaign;
	}

	static SbRecordSet entries(String cid) throws Exception {
		// Reads the campaign's stored entries back directly from the database.
		return BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
				.createRecordSet("", "select * from EMAIL_CAMPAIGN_ADDRESSES where campaign = '" + cid + "'");
	}

	@Test
	public void buildsTheSchoolUsageCampaign() throws Exception {
		String teacher = key("t") + "@school.example";
		String id = school("Lincoln High", teacher);
		String algebra = book("Algebra One");
		view(id, algebra, "2006-01-10 10:00:00");
		view(id, algebra, "2009-05-10 10:00:00");
		view(id, book("Geometry"), "2010-02-10 10:00:00");
		// This view is one day before the 2005-07-01 start, so it isn't counted: the subject
		// expects 2 Algebra One views plus 1 Geometry view, 3 in all, not 4.
		view(id, algebra, "2005-06-30 10:00:00");

		String cid = key("usage_test_");
		campaign(cid, id, teacher);
		SbRecordSet rs = entries(cid);
		assertEquals(1, rs.getTotalRowCount());
		assertEquals(teacher, rs.getRow(0).getString("address"));
		assertEquals("3 Belroria solutions viewed for Lincoln High", rs.getRow(0).getString("email_subject"));
		String text = rs.getRow(0).getString("email_text");
		// Each book line in the report is its view count, two spaces, then the title.
		assertTrue(text, text.contains("2  Algebra One"));
		assertTrue(text, text.contains("1  Geometry"));
		assertTrue(text, text.contains(teacher));
	}

	@Test
	public void fewerThanTwoViewsGetTheNoUseReport() throws Exception {
		String teacher = key("t") + "@school.example";
		String id = school("Adams Middle", teacher);
		// A single view is fewer than two, so the report switches to the no-use subject and text.
		view(id, book("Algebra One"), "2008-01-10 10:00:00");

		String cid = key("usage_test_");
		campaign(cid, id, teacher);
		SbRecordSet rs = entries(cid);
		assertEquals("Students at Adams Middle are not yet using Belroria.com", rs.getRow(0).getString("email_subject"));
		assertTrue(rs.getRow(0).getString("email_text").contains("have not yet used Belroria.com"));
	}
}
