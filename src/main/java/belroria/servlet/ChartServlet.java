/*
 * Generates a monthly usage bar chart for one fixed usage id and forwards to /display_chart,
 * passing the generated file name in the "file" request attribute. If there is no usage data,
 * plain text is written instead of a chart. Any other failure is wrapped in a ServletException.
 */
package belroria.servlet;

import belroria.BelroRiaProperties;
import belroria.chart.NoUsageDataException;
import belroria.chart.UsageReport;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChartServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			String fileName = UsageReport.generateBarChart_Monthly("encartaCd", conn);
			req.setAttribute("file", fileName);
			req.getRequestDispatcher("/display_chart").forward(req, res);
		} catch (NoUsageDataException e) {
			res.getWriter().write("No Usage Data");
		} catch (Exception ex) {
			throw new ServletException("There was a problem creating chart", ex);
		}
	}
}
