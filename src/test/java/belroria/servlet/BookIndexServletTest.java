/*
 * Checks the book index page that BookIndexServlet writes. The 'template' parameter decides how
 * that page is built. A class-wide fixture creates one book with solutions on pages 2, 5, 5 and 9
 * and removes it afterwards. The static get helpers turn name/value pairs into request parameters
 * and capture what the servlet writes. The tests cover the dynamic page chosen with no template,
 * the static pages chosen by a named template, the factory's choice of writer for each template,
 * and the error a request without a book produces.
 */
package belroria.servlet;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.sql;
import static belroria.SolutionTestData.value;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.BelroRiaException;
import belroria.ProblemID;
import belroria.TestSettings;
import belroria.book.BookTestData;
import belroria.book.ProblemIndexWriterFactory;
import belroria.book.ProblemIndexWriterImplDynamic;
import belroria.book.ProblemIndexWriterImplStatic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The index page of a book as BookIndexServlet answers it, through the writer that 'template' selects. */
public class BookIndexServletTest {

    /**
     * Shared by every test; load adds this book once and clean removes it once, so tests must not
     * delete its solutions.
     */
    static String book = code("bis");
    static ProblemID p1, p7;

    @BeforeClass
    public static void load() throws Exception {
        BookTestData.home();
        addBook(book, "Servlet Test Geometry");
        // The last argument is the page: p1 sits alone on page 2, two problems share page 5 and p7
        // is alone on page 9.
        p1 = addSolution(book, "1", "1", "Exercises", "1", 2);
        addSolution(book, "1", "1", "Exercises", "2", 5);
        addSolution(book, "1", "1", "Exercises", "3", 5);
        p7 = addSolution(book, "1", "2", "Exercises", "7", 9);
    }

    @AfterClass
    public static void clean() throws Exception {
        removeBook(book);
    }

    @Test
    public void withoutTemplateTheDynamicIndexOpensAtThePageWithMostSolutions() throws Exception {
        // With no template the dynamic index is used. It selects page 5, the one with two
        // solutions, lists the other pages as plain options and renders only page 5's problems, so
        // p1 on page 2 is absent.
        String html = get("book", book);
        assertTrue(html, html.contains("<option value=\"5\" selected=\"selected\">5</option>"));
        assertTrue(html, html.contains("<option value=\"2\">2</option>"));
        assertTrue(html, html.contains("<option value=\"9\">9</option>"));
        assertTrue(html, html.contains("gotoEmbeddedGUID('" + new ProblemID(book, "1", "1", "2", "Exercises", 5).getGUID() + "')"));
        assertFalse(html, html.contains(p1.getGUID()));
    }

    @Test
    public void theSecondaryTemplateLinksStraightToTheSolutionsOfTheGivenPage() throws Exception {
        // "secondary" gives a static page of plain links. "Page 9 of 2 - 9" shows the page asked
        // for within the book's first-to-last page range.
        String html = get("book", book, "page", "9", "template", "secondary");
        assertTrue(html, html.contains("<a href=\"/tutor/?pid=" + p7.getGUID() + "\">7</a>"));
        assertTrue(html, html.contains("Page 9 of 2 - 9"));
        assertFalse(html, html.contains("gotoEmbeddedGUID"));

        // the direct-link page links to the section page of the book's tree index
        html = get("book", book, "page", "2", "template", "bookindex/bookindex_direct_link.html");
        assertTrue(html, html.contains("<a href=\"/help/bookindexes2/" + book + "/section_1_1.html\">"));
    }

    @Test
    public void theTemplateSelectsTheWriter() throws Exception {
        // The mapping is: null selects the dynamic writer, a known template name selects the
        // static one, and a template that does not exist fails with a BelroRiaException whose
        // message mentions velocity.
        assertTrue(ProblemIndexWriterFactory.getProblemIndexWriterFor(null) instanceof ProblemIndexWriterImplDynamic);
        assertTrue(ProblemIndexWriterFactory.getProblemIndexWriterFor("secondary") instanceof ProblemIndexWriterImplStatic);
        assertTrue(ProblemIndexWriterFactory.getProblemIndexWriterFor("bookindex/bookindex_direct_link.html") instanceof ProblemIndexWriterImplStatic);
        try {
            ProblemIndexWriterFactory.getProblemIndexWriterFor("bookindex/no_such_template.html");
            fail("a template that does not exist");
        } catch (BelroRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("velocity"));
        }
    }

    @Test
    public void aRequestWithoutBookFails() throws Exception {
        StringWriter out = new StringWriter();
        // The servlet writes its message into the response before throwing, so the test reads out
        // after catching the ServletException.
        try {
            get(out);
            fail("no book");
        } catch (ServletException e) {
            assertTrue(out.toString(), out.toString().contains("'book' must be provided"));
        }
    }

    static String get(String... params) throws Exception {
        StringWriter out = new StringWriter();
        get(out, params);
        return out.toString();
    }

    /**
     * Parameters come in name/value pairs, and a repeated name keeps its last value. Every proxy
     * method other than getParameter and getWriter returns null.
     */
    static void get(StringWriter out, String... params) throws Exception {
        final Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        // No flush is needed before reading out, because a PrintWriter built on a Writer adds no
        // buffer of its own.
        final PrintWriter writer = new PrintWriter(out);
        HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class,
                (p, m, a) -> m.getName().equals("getParameter") ? map.get(a[0]) : null);
        HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class,
                (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
        new BookIndexServlet().doGet(request, response);
    }
}
