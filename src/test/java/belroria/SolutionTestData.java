/*
 * Helpers shared by the solution tests. Every database helper goes through BelroRiaProperties'
 * data source, so the test home must be set first, which home() does by calling TestSettings.home.
 * The recording request keeps parameters and attributes in maps, the response routes its writer,
 * output stream, content type and redirect into an Answer, and a config's context hands out
 * dispatchers that record forwards into that same Answer; dispatchers obtained from a request
 * record nothing.
 */
package belroria;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Settings, rows and servlet objects for the tests of the solution jobs: the token maps of web/etc
 * under the tests' BelroRiaHome, a made-up book in BOOKINFO with its solutions in SOLUTIONS, and
 * request/response/config objects that record what a servlet does.
 */
public class SolutionTestData {

    /** Points the settings at the tests' home, holding the project's token maps. */
    public static File home() throws Exception {
        // Settings first, so the properties are read from the tests' own file.
        File home = TestSettings.home();
        File etc = new File(home, "web/etc");
        etc.mkdirs();
        for (String name : new String[] { "token.map", "token_map.xml" }) {
            // Copies from the project's web/etc, relative to the working directory, overwriting
            // copies from an earlier run.
            Files.copy(new File("web/etc", name).toPath(), new File(etc, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // read the copied maps from now on
        BelroRiaTokenReplacements.getInstance().flush();
        return home;
    }

    /** A textcode no other test uses. */
    public static String code(String prefix) {
        // The remainder keeps at most eight digits after the prefix, e.g. t3s plus 12345678 gives
        // t3s12345678.
        return prefix + System.nanoTime() % 100000000;
    }

    public static void addBook(String textcode, boolean controlled) throws Exception {
        // controlled is stored in IS_CONTROLLED, which decides whether views of the book are
        // counted.
        sql("insert into BOOKINFO(TEXTCODE,TEXTNAME,AUTHOR,PUBLISHER,EDITION,FEATURES,INDEX_TYPE,IS_CONTROLLED,tutor_title,loadorder) "
                + "values(?,'A Test Book','An Author','A Publisher','1st','','bookindex',?,'PROBLEM_SET_PAGE',1)", textcode, controlled);
    }

    /** The solution XML of one problem: a hint, a step with a figure, a question with two guesses and a proof step. */
    public static String xml(ProblemID p) {
        // The identification attributes come from p so the XML agrees with its SOLUTIONS row; the
        // statement and a step carry piSign tokens for the replacement code.
        return "<HMSol><problem><identification book='" + p.getBook() + "' chapter='" + p.getChapter() + "' section='"
                + p.getSection() + "' set='" + p.getProblemSet() + "' problemnumber='" + p.getProblemNumber() + "' page='"
                + p.getPage() + "'/><inputter name='tester' compiler_version='3.2'/>"
                + "<statement figure='st.gif'><![CDATA[Find <belroria:token=piSign/> r<sup>2</sup>.]]></statement>"
                + "<stepunit><hint><![CDATA[Use the area formula.]]></hint></stepunit>"
                + "<stepunit><step figure='f1.gif'><![CDATA[A = 4<belroria:token=piSign/>]]></step></stepunit>"
                + "<stepunit><question><![CDATA[Which radius?]]></question>"
                + "<guess correct='true'><![CDATA[2]]><response><![CDATA[Right, r = 2.]]></response></guess>"
                + "<guess correct='false'><![CDATA[4]]><response><![CDATA[No, 4 is the area over pi.]]></response></guess></stepunit>"
                + "<stepunit><proofstep number='1'><![CDATA[r = 2]]></proofstep><justification><![CDATA[Given]]></justification></stepunit>"
                + "</problem></HMSol>";
    }

    public static ProblemID addSolution(String book, String number) throws Exception {
        // Chapter 1, section 2, set Ex and page 30 are fixed; only the problem number varies.
        ProblemID p = new ProblemID(book, "1", "2", number, "Ex", 30);
        sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,CHAPTERTITLE,SECTIONTITLE,PROBLEMSET,PROBLEMNUMBER,PAGENUMBER,"
                + "INPUTTER,LOADORDER,ACTIVE,CREATEDATE,SOLUTIONXML) values(?,?,?,?,?,?,?,'tester',1,1,now(),?)",
                p.getGUID(), book, p.getChapter(), p.getSection(), p.getProblemSet(), number, p.getPage(), xml(p));
        return p;
    }

    public static void removeBook(String textcode) throws Exception {
        // \_ makes like match a literal underscore after the textcode; without the escape,
        // deleting book t3s1 would also match GUIDs of t3s12. Comments and images go before
        // solutions and the book.
        sql("delete from SOLUTIONCOMMENTS where PROBLEMINDEX like ?", textcode + "\\_%");
        sql("delete from SOLUTIONIMAGES where PROBLEMINDEX like ?", textcode + "\\_%");
        sql("delete from SOLUTIONS where BOOKTITLE = ?", textcode);
        sql("delete from BOOKINFO where TEXTCODE = ?", textcode);
    }

    public static void sql(String sql, Object... args) throws Exception {
        TestSettings.sql(sql, args);
    }

    public static String value(String sql, Object... args) throws Exception {
        try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection()) {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            // First column of the first row, or null when no row matches (or the value itself is
            // null).
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A request with these parameters (name, value, ...) that keeps its attributes. */
    public static HttpServletRequest request(String uri, String... params) {
        final Map<String, String> p = new HashMap<String, String>();
        // Params must come in pairs; an odd count makes params[i + 1] out of range, and a repeated
        // name keeps its last value.
        for (int i = 0; i < params.length; i += 2)
            p.put(params[i], params[i + 1]);
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return TestSettings.proxy(HttpServletRequest.class, (proxy, m, a) -> {
            switch (m.getName()) {
            case "getParameter": return p.get(a[0]);
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "getRequestURI": return uri;
            // GET makes HttpServlet.service dispatch to doGet.
            case "getMethod": return "GET";
            // These dispatchers get no answer, so their forwards are dropped.
            case "getRequestDispatcher": return dispatcher((String) a[0], null);
            default: return null;
            }
        });
    }

    /** What a servlet answered: its text, content type, redirect and the path it forwarded to. */
    public static class Answer {
        public final StringWriter text = new StringWriter();
        /**
         * Receives whatever the servlet writes through getOutputStream.
         */
        public final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        public String contentType;
        public String redirect;
        public String forward;
        public ServletRequest forwardedRequest;
    }

    public static HttpServletResponse response(Answer answer) {
        final PrintWriter writer = new PrintWriter(answer.text, true);
        // Only write(int) is overridden, one byte at a time into answer.bytes.
        final javax.servlet.ServletOutputStream out = new javax.servlet.ServletOutputStream() {
            public void write(int b) {
                answer.bytes.write(b);
            }
        };
        return TestSettings.proxy(HttpServletResponse.class, (proxy, m, a) -> {
            switch (m.getName()) {
            case "getWriter": return writer;
            case "getOutputStream": return out;
            case "setContentType": answer.contentType = (String) a[0]; return null;
            case "sendRedirect": answer.redirect = (String) a[0]; return null;
            default: return null;
            }
        });
    }

    public static RequestDispatcher dispatcher(String path, Answer answer) {
        return TestSettings.proxy(RequestDispatcher.class, (proxy, m, a) -> {
            // Only forward is recorded, together with the request passed to it; every other
            // dispatcher method just answers null.
            if (answer != null && m.getName().equals("forward")) {
                answer.forward = path;
                answer.forwardedRequest = (ServletRequest) a[0];
            }
            return null;
        });
    }

    /** A servlet config with these init parameters whose context's dispatchers record into the answer. */
    public static ServletConfig config(Answer answer, String... initParams) {
        // The context answers getRequestDispatcher and nothing else, each dispatcher recording
        // into answer.
        final ServletContext context = TestSettings.proxy(ServletContext.class,
                (proxy, m, a) -> m.getName().equals("getRequestDispatcher") ? dispatcher((String) a[0], answer) : null);
        return TestSettings.proxy(ServletConfig.class, (proxy, m, a) -> {
            if (m.getName().equals("getServletContext"))
                return context;
            // initParams are name, value pairs; an unknown name or any other method answers null.
            if (m.getName().equals("getInitParameter"))
                for (int i = 0; i < initParams.length; i += 2)
                    if (initParams[i].equals(a[0]))
                        return initParams[i + 1];
            return null;
        });
    }
}
