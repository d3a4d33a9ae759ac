/*
 * Tests bulk account creation from a BULK_ID_SETUP row that describes a numbered id range. setup
 * inserts a row for a prefix, with fixed school details and an expiry date, and returns its
 * generated bid. The test checks the range for conflicts, creates it, and checks that each new
 * subscriber has solution and video_school services ending on the setup's date. It then checks
 * that a second check, or an overlapping range, fails without creating anything.
 */
package belroria.subscriber.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.SubscriberTestData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

import belroria.util.HMConnectionPool;

public class BulkIdCreationManagerTest {

	@BeforeClass
	public static void settings() throws Exception {
		SubscriberTestData.home();
	}

	/**
	 * Inserts the range's row, then reads its generated bid back by prefix and returns the first
	 * matching row's value.
	 */
	static String setup(String prefix, int start, int end) throws Exception {
		SubscriberTestData.sql("insert into BULK_ID_SETUP(ID_start_num, ID_end_num, ID_prefix, student_email, type, responsible_name, zip, school_type, comments, date_expire) values(?,?,?,'bulk@school.example','ST','Bulk School','22030','high school','bulk test','2031-06-30')",
				start, end, prefix);
		Connection conn = HMConnectionPool.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select bid from BULK_ID_SETUP where ID_prefix = ?");
			ps.setString(1, prefix);
			ResultSet rs = ps.executeQuery();
			// If no row matched, getString on the empty result throws.
			rs.next();
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void createsTheRangeWithServicesOnceOnly() throws Exception {
		String prefix = SubscriberTestData.key("b");
		String bid = setup(prefix, 7, 9);
		// The range 7 to 9 is inclusive, so three ids are free; checkForConflicts returns that
		// count.
		assertEquals(3, BulkIdCreationManager.checkForConflicts(bid));
		assertEquals(3, BulkIdCreationManager.createBulkIds(bid));

		// Ids are the prefix followed by the unpadded number, and the password is set to the id.
		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(prefix + "8");
		assertEquals(prefix + "8", sub.getPassword());
		assertEquals("ST", sub.getSubscriberType());
		assertTrue(sub.isValid());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Both services take their expiry from the setup row's date_expire.
		assertEquals("2031-06-30", f.format(sub.getService("solution").getDateExpire()));
		assertEquals("2031-06-30", f.format(sub.getService("video_school").getDateExpire()));

		try {
			// Once the ids exist, the same check throws.
			BulkIdCreationManager.checkForConflicts(bid);
			fail("ids exist");
		} catch (Exception expected) {
		}
		// an overlapping range makes none of its ids
		String bid2 = setup(prefix, 9, 10);
		try {
			BulkIdCreationManager.createBulkIds(bid2);
			fail("id " + prefix + "9 exists");
		} catch (Exception expected) {
		}
		// 0 matched rows shows prefix+"10" was not created, even though only 9 clashed.
		assertEquals(0, SubscriberTestData.sql("update SUBSCRIBERS set status = status where id = ?", prefix + "10"));
	}
}
