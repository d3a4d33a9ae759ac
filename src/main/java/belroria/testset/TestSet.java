package belroria.testset;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.util.sql.SqlUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import sb.logger.SbLogger;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** The practice tests: a book whose BOOKINFO.INDEX_TYPE is 'testset' holds one
 * test per problem set of its solutions.  Each test's page, as the site shows it
 * (/practice-tests/test_set.jsp?book=&set=), is saved as a static file
 * <BelroRiaWebBase><StaticBookTestsDir>/<textcode>/<problem set>.html
 */
public class TestSet {

	private TestSet() {
	}

	/** Write the static page of every test of every 'testset' book, from the site at baseUrl
	 * 
	 * @param baseUrl for example http://localhost:8080
	 * @throws Exception
	 */
	static public void createStaticFiles(String baseUrl) throws Exception {
		File outputDir = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase()
				+ BelroRiaProperties.getInstance().getStaticTestsDir());
		SbLogger.postMessage("Creating test set static files in: " + outputDir, "testset");

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
			ps = conn.prepareStatement("select DISTINCT B.TEXTCODE, S.PROBLEMSET FROM BOOKINFO B, SOLUTIONS S "
					+ "WHERE B.INDEX_TYPE = ? AND S.BOOKTITLE = B.TEXTCODE ORDER BY B.TEXTCODE, S.PROBLEMSET");
			ps.setString(1, "testset");
			rs = ps.executeQuery();
			while (rs.next()) {
				writeStaticFile(baseUrl, outputDir, rs.getString(1), rs.getString(2));
				count++;
			}
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		SbLogger.postMessage("Test set static files created: " + count, "testset");
	}

	/** Fetch one test's page from the site and save it */
	private static void writeStaticFile(String baseUrl, File outputDir, String textCode, String problemSet) throws Exception {
		String url = baseUrl + "/practice-tests/test_set.jsp?book=" + URLEncoder.encode(textCode, "UTF-8")
				+ "&set=" + URLEncoder.encode(problemSet, "UTF-8");
		SbLogger.postMessage("calling: " + url, "testset");
		String html = SbUtilities.getResourceFromWebServer(url);

		File dir = new File(outputDir, textCode.toLowerCase());
		dir.mkdirs();
		SbFile file = new SbFile(new File(dir, BelroRiaUtilities.makeGUID(problemSet).toLowerCase() + ".html"));
		file.setFileContents(html);
		file.writeFileOut();
		SbLogger.postMessage("writing: " + file.getOutputFile(), "testset");
	}
}
