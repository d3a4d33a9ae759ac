/*
 * Renders a book's problem index as an HTML page, with GET handled exactly like POST. The book
 * parameter is required. The page to show is taken from the request or, when it is 0, from the
 * page with the most solutions. The template chooses a ProblemIndexWriter, which
 * BookIndexStaticWriter uses together with the book's minimum and maximum pages and a database
 * connection. On failure the message is written to the response and logged, then rethrown as a
 * ServletException.
 */
package belroria.servlet;

import belroria.BelroRiaProperties;
import belroria.book.BookIndex;
import belroria.book.BookIndexStaticWriter;
import belroria.book.ProblemIndexWriter;
import belroria.book.ProblemIndexWriterFactory;
import belroria.solution.SolutionIndexManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

/** Generate the book index search page
 */
public class BookIndexServlet extends HttpServlet {
	public void init() throws ServletException {
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req,res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		PrintWriter writer=null;
		try {		
			
			writer = res.getWriter();
			res.setContentType("text/html");
		
			String book = req.getParameter("book");
			String category = req.getParameter("category");
			
			// Only book is mandatory; category and template may be null and are passed on as they
			// are.
			if(book == null)
				throw new Exception("'book' must be provided");
			
			int page = SbUtilities.getInt(req.getParameter("page"));
			// A page value of 0 means no page was chosen, so the page with the most solutions for
			// this book is shown instead.
			if(page==0)
				page = SolutionIndexManager.getInstance().pageWithMostSolutions(book);
			
			String template = req.getParameter("template");
			// The template parameter only selects which writer formats the problem list; the
			// factory handles a null value.
			ProblemIndexWriter pw = ProblemIndexWriterFactory.getProblemIndexWriterFor(template);
			
			BookIndexStaticWriter biw = new BookIndexStaticWriter(book, category, pw);
			
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			
			BookIndex bi = new BookIndex(book);
			int maxPage = bi.getMaxPage();
			int minPage = bi.getMinPage();
			
			// The requested page is passed together with the book's page bounds, so the writer can
			// place it within the full range.
			String html = biw.getOutput(conn,page, minPage,maxPage);

			writer.println(html);

		} catch(Exception e) {
			writer.println(e.getMessage());
			SbLogger.postMessage(e);
			throw new ServletException(e);			
		} finally {
			// The writer is closed in every case, including after an error message has been
			// printed.
			if(writer!=null)
				writer.close();
		}
		
	}
}
