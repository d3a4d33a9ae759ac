/*
 * Exercises the GeneralAccess DWR service end to end. Each test sends a request through DwrCall,
 * parses the script reply with call, and checks the value together with the rows or mails it
 * leaves. Class setup inserts four subscribers and four books in a private category, writes a help
 * page, a video and its contents entry, and builds the help, video and book search indexes.
 * Teardown deletes those rows and the ones the tests add. Parameters are encoded by s and form in
 * DWR's typed format; row reads one result row as strings, and mailsTo polls GreenMail until
 * enough mail arrives.
 */
package belroria.dwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.inmh.DwrCall;
import belroria.search.HMBookIndexWriterImpl;
import belroria.search.HMInmhIndexWriterImpl;
import belroria.search.HMVideoIndexWriterImpl;
import belroria.subscriber.SubscriberTestData;
import belroria.util.HMConnectionPool;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls each method of GeneralAccess through the DWR servlet (WEB-INF/dwr.xml), as the site's
 * pages do, with subscribers, books, indexes and mail (GreenMail) made for the test.
 */
public class GeneralAccessJobsTest {
    /**
     * k makes the ids, emails and category below unique to this run, and teardown finds the rows
     * through it.
     */
    static String k = SubscriberTestData.key("ga");
    static String email = k + "@example.test";
    /**
     * ps (type PS) links to st (type ST); geo is an ST account with the geo-location check on; old
     * has status N; and the password test inserts vak as a type V account.
     */
    static String ps = k + "ps", st = k + "st", geo = k + "geo", old = k + "old", vak = k + "v";
    static String cat = k + "cat";
    /**
     * 700000 plus the nanosecond clock modulo 100000 gives an id unlikely to repeat between runs;
     * it serves as both the TW_TOC id and the video key.
     */
    static int video = 700000 + (int) (System.nanoTime() % 100000);
    /**
     * currentTimeMillis is positive, so this lies between 2100000000 and 2139999999, within the
     * int range, whose top is 2147483647.
     */
    static int smarthinking = 2100000000 + (int) (System.currentTimeMillis() % 40000000);
    static GreenMail mail;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = SubscriberTestData.home();
        mail = SubscriberTestData.mail();
        String insert = "insert into SUBSCRIBERS(id,password,date_created,status,type,responsible_name,student_email,"
                + "linked_account,check_geo_location,time_zone_code) values(?,?,now(),?,?,'Pat',?,?,?,'QQ')";
        // Columns in order: id, password, status, type, email, linked account and geo check; only
        // ps is linked (to st), and only geo has the check set to 1.
        SubscriberTestData.sql(insert, ps, "pw" + k, "A", "PS", email, st, 0);
        SubscriberTestData.sql(insert, st, "key" + k, "A", "ST", k + "s@example.test", null, 0);
        SubscriberTestData.sql(insert, geo, "geo" + k, "A", "ST", k + "g@example.test", null, 1);
        // Status N is what makes the account and login calls below reject old.
        SubscriberTestData.sql(insert, old, "old" + k, "N", "PS", k + "o@example.test", null, 0);

        String book = "insert into BOOKINFO(TEXTCODE,TEXTNAME,category,publisher,author,imagefile,loadorder) values(?,?,?,?,?,?,?)";
        SubscriberTestData.sql(book, k + "b1", "Algebra 1", cat, "Quill", "Moss", "a1.jpg", 1);
        SubscriberTestData.sql(book, k + "b2", "Algebra 2", cat, "Quill", "Lind", "a2.jpg", 2);
        SubscriberTestData.sql(book, k + "b3", "Geometry", cat, "Stone", "Moss", "g.jpg", 3);
        // b4 has an empty cover file, and the book browser leaves it out of the titles.
        SubscriberTestData.sql(book, k + "b4", "No Cover", cat, "Stone", "Ward", "", 4);

        // the three search indexes: help pages, online videos and books
        File web = new File(home, "web" + k);
        File page = new File(web, "belroria_help/algebra/slope.html");
        page.getParentFile().mkdirs();
        TestSettings.write(page, "<html><head><title>Slope " + k + "</title></head><body><div id=\"hm_content\">"
                + "The slope is rise over run.</div></body></html>");
        // The help index is read from the folder under BelroRiaWebBase, so the property points at
        // the test's web folder only while writeIndex runs and is restored in finally.
        BelroRiaProperties props = BelroRiaProperties.getInstance();
        String webBase = props.getBelroRiaWebBase();
        props.getPropertiesObject().setProperty("BelroRiaWebBase", web.getPath());
        try {
            new HMInmhIndexWriterImpl().writeIndex();
        } finally {
            props.getPropertiesObject().setProperty("BelroRiaWebBase", webBase);
        }
        // The video row's parent_id points at this contents entry; both use the id video.
        SubscriberTestData.sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,3,'Algebra',0,'Lines')", video);
        SubscriberTestData.sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title,online,runtime)"
                + " values(?,?,1,?,?,1,'4:05')", video, video, video, "Vid" + k);
        // These two indexes are built only after the video and book rows exist, so they can find
        // them.
        new HMVideoIndexWriterImpl().writeIndex();
        new HMBookIndexWriterImpl().writeIndex();
    }

    @AfterClass
    public static void clean() throws Exception {
        // Service and plan rows are removed before SUBSCRIBERS, because their subselects find the
        // ids through it; the k% pattern also catches the vak and TI signup accounts, whose emails
        // start with k.
        SubscriberTestData.sql("delete from SUBSCRIBERS_SERVICES where subscriber_id in"
                + " (select id from SUBSCRIBERS where student_email like ?)", k + "%");
        SubscriberTestData.sql("delete from SUBSCRIBERS_SERVICES_PLAN where subscriber_id in"
                + " (select id from SUBSCRIBERS where student_email like ?)", k + "%");
        SubscriberTestData.sql("delete from SUBSCRIBERS where student_email like ?", k + "%");
        SubscriberTestData.sql("delete from STATS_SOLUTIONS where USERID = ?", ps);
        SubscriberTestData.sql("delete from geoloc_ipaddr_subscriber_restrict where subscriber_id = ?", geo);
        SubscriberTestData.sql("delete from BOOKINFO where category = ?", cat);
        SubscriberTestData.sql("delete from TW_VIDEOS where vkey = ?", video);
        SubscriberTestData.sql("delete from TW_TOC where id = ?", video);
        SubscriberTestData.sql("delete from PROMOTION_SIGNUP where email = ?", email);
        SubscriberTestData.sql("delete from SOLUTIONCOMMENTS_USER where COMMENTPAGE = ?", "/" + k);
        SubscriberTestData.sql("delete from SMARTHINKING_SIGNUP where ST_ID = ?", smarthinking);
    }

    /** the answer of a plain call: a string, a JSONArray (String[]) or null */
    static Object call(String method, String... params) throws Exception {
        // DwrCall returns the script DWR would send to the page; the regex takes the value
        // argument of _remoteHandleCallback, which follows the two numeric ids.
        String reply = DwrCall.call("GeneralAccess", method, params);
        Matcher m = Pattern.compile("_remoteHandleCallback\\('\\d+','\\d+',(.*)\\);", Pattern.DOTALL).matcher(reply);
        assertTrue(reply, m.find());
        // Wrapping the value in brackets lets JSONArray parse any JSON value, whether a string, an
        // array or null; DWR's \' escapes are turned into plain quotes first.
        Object o = new JSONArray("[" + m.group(1).replace("\\'", "'") + "]").get(0);
        // JSON null becomes Java null, so callers can use assertNull.
        return o == JSONObject.NULL ? null : o;
    }

    static String s(String v) throws Exception {
        // URLEncoder writes spaces as +, so they are turned into %20: "a b&c" travels as
        // string:a%20b%26c, and null travels as null:null.
        return v == null ? "null:null" : "string:" + URLEncoder.encode(v, "UTF-8").replace("+", "%20");
    }

    /** a JavaScript object (the signup forms) as DWR's engine sends it: its members follow as c0-eN lines */
    static String form(String... kv) throws Exception {
        StringBuilder obj = new StringBuilder(), members = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // For form("a","1","b","2") this builds Object_Object:{a:reference:c0-e1,
            // b:reference:c0-e2}, followed by the lines c0-e1=string:1 and c0-e2=string:2.
            obj.append(i > 0 ? ", " : "").append(kv[i]).append(":reference:c0-e").append(i / 2 + 1);
            members.append("\nc0-e").append(i / 2 + 1).append("=").append(s(kv[i + 1]));
        }
        return "Object_Object:{" + obj + "}" + members;
    }

    /** the publisher and author entries after the titles */
    static String lists(JSONArray books) throws Exception {
        List<String> l = new ArrayList<String>();
        // Index 0 holds the titles string, so the entries from index 1 on are the P| and A| lists.
        for (int i = 1; i < books.length(); i++)
            l.add(books.getString(i));
        return l.toString();
    }

    /** the bodies of the mails to this address, once there are n of them */
    static String mailsTo(String to, int n) throws Exception {
        // Polls up to 100 times, 100 ms apart (about ten seconds), before failing.
        for (int wait = 0; wait < 100; wait++) {
            StringBuilder bodies = new StringBuilder();
            int count = 0;
            for (MimeMessage m : mail.getReceivedMessages()) {
                // Only the first recipient is compared, and the bodies of matching mails are
                // concatenated.
                if (m.getAllRecipients()[0].toString().equals(to)) {
                    bodies.append(GreenMailUtil.getBody(m));
                    count++;
                }
            }
            // At least n mails are enough, so older mail to the same address also counts unless a
            // test purges it first.
            if (count >= n)
                return bodies.toString();
            Thread.sleep(100);
        }
        throw new AssertionError("no " + n + " mails to " + to);
    }

    static List<String> row(String sql, Object... params) throws Exception {
        Connection conn = HMConnectionPool.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            List<String> row = new ArrayList<String>();
            // Only the first row is read; when nothing matches, the list is empty.
            if (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.add(rs.getString(i));
            return row;
        } finally {
            conn.close();
        }
    }

    @Test
    public void aPromotionEmailIsStoredUnderTheBase64KeyOfTheEmail() throws Exception {
        // The expected key is the standard Base64 encoding of the email's bytes in the default
        // charset.
        String key = Base64.getEncoder().encodeToString(email.getBytes());
        assertEquals(key, call("addPromotionEmail", s(email), s(ps), s("summer")));
        assertEquals(ps + ",summer," + key, String.join(",", row(
                "select subscriber_id, promo_type, email_key from PROMOTION_SIGNUP where email = ?", email)));
        // A null email gives the string error rather than an exception.
        assertEquals("error", call("addPromotionEmail", s(null), s(ps), s("summer")));
    }

    @Test
    public void echoAnswersItsArgument() throws Exception {
        assertEquals("a b&c", call("getEcho", s("a b&c")));
    }

    @Test
    public void theAccountCallsReadTheSubscriber() throws Exception {
        // Two views are inserted for ps, so the count reads 2; an id with no subscriber gives
        // error.
        SubscriberTestData.sql("insert into STATS_SOLUTIONS(USERID,PROBLEMINDEX,ENTRY_DATE) values(?,'a',now()),(?,'b',now())", ps, ps);
        assertEquals("2", call("getSolutionViewsCount", s(ps)));
        assertEquals("error", call("getSolutionViewsCount", s(k + "none")));
        assertEquals(st, call("getLinkedAccount", s(ps)));

        JSONObject info = new JSONObject((String) call("getAccountInfo", s(ps)));
        assertEquals(ps, info.getString("id"));
        assertEquals(email, info.getString("email"));
        // The error for an account with status N ends with its id.
        assertEquals("error: " + old, call("getAccountInfo", s(old)));
    }

    @Test
    public void updateAccountChangesTheNamedFieldOnly() throws Exception {
        // updateAccount takes the field name, the value and the subscriber id; the select shows
        // the password column now holds the given value.
        assertEquals("Update succeeded", call("updateAccount", s("password"), s("new" + k), s(old)));
        assertEquals("new" + k, row("select password from SUBSCRIBERS where id = ?", old).get(0));
        // The linked account must name a valid school account, and nokey+k names none.
        assertEquals("error: The specified school account is not valid",
                call("updateAccount", s("linkedAccount"), s("nokey" + k), s(old)));
        // Asking to change status answers with a string that starts with error:.
        assertTrue(((String) call("updateAccount", s("status"), s("A"), s(old))).startsWith("error: "));
    }

    @Test
    public void theSearchCallsRenderTheHitsOfTheirIndex() throws Exception {
        // Each help hit is an HTML string that links the page under its title.
        JSONArray help = (JSONArray) call("getSearchHits", s("slope"));
        assertEquals(1, help.length());
        assertTrue(help.getString(0), help.getString(0).contains("<a href=\"/belroria_help/algebra/slope.html\">Slope " + k));

        String books = (String) call("getSearchHitsBooks", s("algeb"));
        assertTrue(books, books.startsWith("<table><tr>") && books.contains("/help/bookindexes/" + k + "b1\">Algebra 1"));
        // a whole word whose stem differs ("geometri")
        assertTrue(((String) call("getSearchHitsBooks", s("Geometry"))).contains("/help/bookindexes/" + k + "b3\">Geometry"));
        // An empty query answers an empty string rather than a table.
        assertEquals("", call("getSearchHitsBooks", s("")));

        String videos = (String) call("getSearchHitsVideos", s("vid" + k));
        // A hit links to the video navigator by video key and shows the title and runtime.
        assertTrue(videos, videos.startsWith("<ul class='videos'><li><a href=\"/video_navigator?type=view&video=" + video
                + "\">Vid" + k + "</a> (4:05)</li>"));
        // A video query with no hit answers a fixed bold message.
        assertEquals("<b>No videos found</b>", call("getSearchHitsVideos", s("none" + k)));
    }

    @Test
    public void theBookBrowserListsTheCoveredBooksOfACategoryWithTheirPublishersAndAuthors() throws Exception {
        // After the category come the title, publisher and author filters; both -- and -- any --
        // leave a filter open.
        JSONArray all = new JSONArray((String) call("getSearchBooksAllData", s(cat), s("--"), s("-- any --"), s("--")));
        // Five entries: the T| titles string, then two publishers and two authors.
        assertEquals(5, all.length());
        String titles = all.getString(0);
        assertTrue(titles, titles.startsWith("T|") && titles.indexOf(k + "b1") < titles.indexOf(k + "b3"));
        assertTrue(titles, titles.contains("<img src=\"/images/books/g.jpg\" alt=\"Geometry\"/>"));
        // No Cover has an empty imagefile, so it is missing from the titles.
        assertFalse(titles, titles.contains("No Cover"));
        // Each publisher and author appears once, so Moss, who wrote two books, is listed a single
        // time.
        assertEquals("[P|Quill, P|Stone, A|Moss, A|Lind]", lists(all));
    }

    @Test
    public void eachBookFilterNarrowsTheBooksAndTheListsAndTitlesOnlyLeavesOutTheLists() throws Exception {
        // getSearchBooks takes a leading boolean before the same four filters; Stone's covered
        // book is b3 by Moss, and Ward's No Cover drops out, so Moss is the only author left.
        JSONArray byPublisher = new JSONArray((String) call("getSearchBooks", "boolean:true", s(cat), s("--"), s("Stone"), s("--")));
        assertEquals("[P|Stone, A|Moss]", lists(byPublisher));
        assertTrue(byPublisher.getString(0).contains(k + "b3") && !byPublisher.getString(0).contains(k + "b1"));

        JSONArray byAuthor = new JSONArray((String) call("getSearchBooksAllData", s(cat), s("--"), s("--"), s("Moss")));
        // Moss wrote b1 and b3, so both of their publishers, Quill and Stone, remain.
        assertEquals("[P|Quill, P|Stone, A|Moss]", lists(byAuthor));
        assertFalse(byAuthor.getString(0).contains(k + "b2"));

        JSONArray byTitle = new JSONArray((String) call("getSearchBooksTitlesOnly", s(cat), s("Algebra 2"), s("--"), s("--")));
        // TitlesOnly answers the titles element alone, here with only Algebra 2.
        assertEquals(1, byTitle.length());
        assertTrue(byTitle.getString(0).contains(k + "b2") && !byTitle.getString(0).contains(k + "b1"));
    }

    @Test
    public void loginInfoIsFoundByEmailAndPasswordOrBySchoolKey() throws Exception {
        // The third argument is the strict geo flag; by email the password is pw+k, and by school
        // key the key is the ST account's own password, with an empty password.
        JSONObject byEmail = new JSONObject((String) call("getLoginInfo", s(email), s("pw" + k), s("Y")));
        assertEquals(ps, byEmail.getString("accessCode"));
        JSONObject bySchool = new JSONObject((String) call("getLoginInfo", s("key" + k), s(""), s("Y")));
        assertEquals(st, bySchool.getString("accessCode"));
    }

    @Test
    public void loginInfoErrorsNameTheFailedId() throws Exception {
        assertEquals("error: " + email, call("getLoginInfo", s(email), s("wrong"), s("Y")));
        // The right email and password still fail for old because its status is N.
        assertEquals("error: " + k + "o@example.test", call("getLoginInfo", s(k + "o@example.test"), s("old" + k), s("Y")));
        assertEquals("error: nokey" + k, call("getLoginInfo", s("nokey" + k), s(""), s("Y")));
    }

    @Test
    public void theGeoLocationCheckOfASchoolKeyHonoursTheAccountsIpRecordsAndTheStrictFlag() throws Exception {
        // With Y the geo account fails the location check at once; with N it passes while no IP
        // record restricts it.
        assertEquals("error: geo-location: geo" + k, call("getLoginInfo", s("geo" + k), s(""), s("Y")));
        assertEquals(geo, new JSONObject((String) call("getLoginInfo", s("geo" + k), s(""), s("N"))).getString("accessCode"));

        SubscriberTestData.sql("insert into geoloc_ipaddr_subscriber_restrict(ip_addr,subscriber_id,is_restricted)"
                + " values('127.0.0.1',?,1)", geo);
        assertEquals("error: acct-restriction: geo" + k, call("getLoginInfo", s("geo" + k), s(""), s("N")));
        SubscriberTestData.sql("update geoloc_ipaddr_subscriber_restrict set is_restricted = 0 where subscriber_id = ?", geo);
        assertEquals(geo, new JSONObject((String) call("getLoginInfo", s("geo" + k), s(""), s("Y"))).getString("accessCode"));
    }

    @Test
    public void passwordsAreMailedToTheAccountAndAllAccountsOnlyWithAVideoAccessKey() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // The reply is fixed text, and the mail carries the password in plain form.
        assertEquals("Password has been sent.  Please check your spam folder.", call("findPassword", s(email)));
        String body = mailsTo(email, 1);
        assertTrue(body, body.contains("Password: pw" + k));
        assertEquals("Subscriber with email 'no" + email + "' not found", call("findPassword", s("no" + email)));

        // findPasswordAll needs a type V account for the email; vak is inserted active with an
        // expiry 30 days ahead, and then the codes of both accounts arrive in two mails.
        assertEquals("error:No Video Access Key for '" + email + "'", call("findPasswordAll", s(email)));
        SubscriberTestData.sql("insert into SUBSCRIBERS(id,password,date_created,status,type,student_email,date_expire)"
                + " values(?,?,now(),'A','V',?,curdate() + interval 30 day)", vak, vak, email);
        // Purging first makes mailsTo count only the mails of this call.
        mail.purgeEmailFromAllMailboxes();
        assertEquals("Your account information has been sent to '" + email + "'", call("findPasswordAll", s(email)));
        String bodies = mailsTo(email, 2);
        assertTrue(bodies, bodies.contains("Access code: " + ps) && bodies.contains("Access code: " + vak));
    }

    @Test
    public void commentsAreSavedAndLoginCommentsAddTheCallersAddressAndPassword() throws Exception {
        StringBuilder longText = new StringBuilder();
        // The loop stops at the first length over 65535, which is at most eight characters past
        // it.
        while (longText.length() <= 65535)
            longText.append("comment ");
        assertNull(call("saveComments", s(longText.toString()), s("stats"), s("/" + k), s(ps), s("step=3")));
        List<String> saved = row("select COMMENTS, USERINFO, BELRORIA_VERSION, COMMENTUSER, STATEINFO"
                + " from SOLUTIONCOMMENTS_USER where COMMENTPAGE = ? and COMMENTUSER = ?", "/" + k, ps);
        // The text is cut to 65519 characters and [truncated...], 14 characters, is appended, so
        // 65533 are stored.
        assertEquals(65519 + "[truncated...]".length(), saved.get(0).length());
        assertTrue(saved.get(0).endsWith("[truncated...]"));
        // The second argument goes to USERINFO, then come the version 2.0, the caller's id and the
        // state string.
        assertEquals("[stats, 2.0, " + ps + ", step=3]", saved.subList(1, 5).toString());

        // A login comment stores no COMMENTUSER, whatever id was typed.
        assertNull(call("saveLoginComments", s("cannot log in"), s("stats"), s("/" + k), s("typed" + k), s("try=2")));
        String state = row("select STATEINFO from SOLUTIONCOMMENTS_USER where COMMENTPAGE = ? and COMMENTUSER is null",
                "/" + k).get(0);
        assertTrue(state, state.startsWith("try=2; IP: [127.0.0.1]; State-Region: [") && state.endsWith("; Password: [****]"));
    }

    @Test
    public void aSmarthinkingPurchaseIsDeclinedByTheBillingStandInAndHandsOutNoLogin() throws Exception {
        // A free signup row exists under the smarthinking id before the purchase is tried.
        SubscriberTestData.sql("insert into SMARTHINKING_SIGNUP(ST_ID,username,password,STATUS) values(?,?,?,'free')",
                smarthinking, "st" + k, "pw" + k);
        Object answer = call("signupSmarthinking", "boolean:false", form("first_name", "Ann", "last_name", "Moss",
                "parent_email", email, "address1", "1 Main St", "address2", "", "city", "Springfield", "zip", "94110",
                "sel_state", "CA", "cardholder_country", "US", "sel_cardtype", "Visa", "card_ccv2", "123",
                "card_number", "4111111111111111", "sel_card_expire_month", "12", "sel_card_expire_year", "2030"));
        // In this environment the card purchase cannot complete, so the answer is the fixed error
        // text and carries no login.
        assertEquals("error:Purchase of Smarthinking could not be completed", answer);
    }

    @Test
    public void aTiSignupCreatesATiAccountWithTheSolutionService() throws Exception {
        String tiEmail = k + "ti@example.test";
        // signupTi takes a boolean, the form object and the signup type; student succeeds and
        // answers ok: followed by the new id.
        String answer = (String) call("signupTi", "boolean:false", form("first_name", "Tia", "parent_email", tiEmail,
                "zip", "30301", "sel_school_type", "High School"), s("student"));
        assertTrue(answer, answer.startsWith("ok:"));
        String id = answer.substring(3);
        // The account is type TI and active, stores the email, zip and school type, and uses its
        // own id as the password.
        assertEquals("[TI, A, " + tiEmail + ", 30301, High School, " + id + "]", row(
                "select type, status, student_email, student_zip, school_type, password from SUBSCRIBERS where id = ?",
                id).toString());
        assertTrue(row("select comments from SUBSCRIBERS where id = ?", id).get(0).startsWith("TI student special"));
        assertEquals("solution", row("select service_name from SUBSCRIBERS_SERVICES where subscriber_id = ?", id).get(0));
        assertTrue(mailsTo(tiEmail, 1).contains("Access code: " + id));
        // The parent type is refused with error:unknown signup type.
        assertEquals("error:unknown signup type", call("signupTi", "boolean:false", form("first_name", "Tia",
                "parent_email", tiEmail), s("parent")));
    }
}
