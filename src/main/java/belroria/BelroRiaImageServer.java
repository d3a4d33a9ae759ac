/*
 * Serves stored GIF images over HTTP from the SOLUTIONIMAGES table, and when the servlet is
 * initialized it inserts one image read from a local file into that same table. A request's
 * imagename parameter goes to getImageFromDb, which selects the IMAGE column for that name.
 * service then writes the returned bytes straight to the response. Both database methods take a
 * connection from the data source named by BelroRiaProperties and hand their statement, result set
 * and connection to closeQuietly when done.
 */
package belroria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.util.SbMessage;
import sb.util.SbStreamCopier;

public class BelroRiaImageServer extends HttpServlet {

    byte[] _byteImage;

    public void init() {
        loadImagesIntoDatabase();
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // Every response is labelled GIF, whatever bytes the row holds.
        res.setContentType("image/gif");

        OutputStream outputStream = res.getOutputStream();

        try {
            String sImageToGet = req.getParameter("imagename");
            byte[] byteImage = getImageFromDb(sImageToGet);

            // A failed lookup returns an empty array, so the response goes out with an empty body.
            outputStream.write(byteImage);

            outputStream.flush();
        } catch (Exception e) {
        }

    }

    protected byte[] getImageFromDb(String sImageToGet) {
        Connection conn = null;
        PreparedStatement prepStat = null;
        ResultSet rs = null;
        try {
            DataSource source = DataSourceManager.getInstance()
                    .getDataSource(
                            BelroRiaProperties.getInstance().getDataSource());
            conn = source.getConnection();
            prepStat = conn
                    .prepareStatement("SELECT IMAGE FROM SOLUTIONIMAGES WHERE IMAGENAME=?");
            prepStat.setString(1, sImageToGet);
            rs = prepStat.executeQuery();
            // With no matching name, next() returns false and reading a column off no row throws;
            // the catch below turns that into the empty array.
            rs.next();
            return rs.getBytes(1);
        } catch (Exception e) {
            SbMessage.println(e, "Error getting image from DB");
        } finally {
            // This runs after the return value has been read, so the bytes are already in hand
            // when the connection closes.
            closeQuietly(rs, prepStat, conn);
        }
        return new byte[0];
    }

    /**
     * Each close has its own try, so one failure does not skip the rest; null arguments are
     * skipped, as when loadImagesIntoDatabase passes no result set.
     */
    private static void closeQuietly(ResultSet rs, PreparedStatement prepStat, Connection conn) {
        try { if (rs != null) rs.close(); } catch (Exception e) { }
        try { if (prepStat != null) prepStat.close(); } catch (Exception e) { }
        try { if (conn != null) conn.close(); } catch (Exception e) { }
    }

    /**
     * Reads C:/temp/test.gif and inserts it under PROBLEMINDEX and IMAGENAME "TEST". Runs once, at
     * init; errors are only logged.
     */
    protected void loadImagesIntoDatabase() {
        Connection conn = null;
        PreparedStatement prepStat = null;
        InputStream is = null;
        try {
            DataSource source = DataSourceManager.getInstance()
                    .getDataSource(
                            BelroRiaProperties.getInstance().getDataSource());
            conn = source.getConnection();

            File file = new File("C:/temp/test.gif");

            is = new FileInputStream(file);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            SbStreamCopier.copy(is, os);
            byte[] byteImage = os.toByteArray();

            prepStat = conn
                    .prepareStatement("INSERT INTO SOLUTIONIMAGES(PROBLEMINDEX, IMAGENAME, IMAGE) VALUES(?, ?, ?)");
            prepStat.setString(1, "TEST");
            prepStat.setString(2, "TEST");
            prepStat.setBytes(3, byteImage);
            prepStat.execute();
        } catch (Exception e) {
            SbMessage.println(e, "Error loading images");
        } finally {
            // The file stream is closed here because closeQuietly handles only JDBC objects.
            try { if (is != null) is.close(); } catch (Exception e) { }
            closeQuietly(null, prepStat, conn);
        }

    }
}
