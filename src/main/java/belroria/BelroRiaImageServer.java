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

/**
 * Streams a stored image for the "imagename" request parameter. Any exception while loading,
 * reading or writing is swallowed, so the client sees only what was written before the failure.
 */
public class BelroRiaImageServer extends HttpServlet {

    byte[] _byteImage;

    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // The content type is GIF for every name, including when no row matches and the body is
        // empty.
        res.setContentType("image/gif");

        OutputStream outputStream = res.getOutputStream();

        try {
            // This runs before the lookup on every request.
            loadImagesIntoDatabase();
            String sImageToGet = req.getParameter("imagename");
            _byteImage = getImageFromDb(sImageToGet);

            outputStream.write(_byteImage);

            outputStream.flush();
        } catch (Exception e) {
        }

    }

    /**
     * Returns the IMAGE column of the first matching row. If nothing matches, rs.next() is false
     * and getBytes throws, so the failure is logged and an empty array is returned.
     */
    protected byte[] getImageFromDb(String sImageToGet) {
        try {
            DataSource source = DataSourceManager.getInstance()
                    .getDataSource(
                            BelroRiaProperties.getInstance().getDataSource());
            Connection conn = source.getConnection();
            PreparedStatement prepStat = conn
                    .prepareStatement("SELECT IMAGE FROM SOLUTIONIMAGES WHERE IMAGENAME=?");
            prepStat.setString(1, sImageToGet);
            ResultSet rs = prepStat.executeQuery();
            rs.next();
            return rs.getBytes(1);
        } catch (Exception e) {
            SbMessage.println(e, "Error getting image from DB");
        }
        return new byte[0];
    }

    /**
     * Reads C:/temp/test.gif and inserts it under PROBLEMINDEX and IMAGENAME "TEST". Errors are
     * only logged, so service still goes on to the lookup.
     */
    protected void loadImagesIntoDatabase() {
        try {
            DataSource source = DataSourceManager.getInstance()
                    .getDataSource(
                            BelroRiaProperties.getInstance().getDataSource());
            Connection conn = source.getConnection();

            File file = new File("C:/temp/test.gif");

            InputStream is = new FileInputStream(file);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            SbStreamCopier.copy(is, os);
            _byteImage = os.toByteArray();

            PreparedStatement prepStat = conn
                    .prepareStatement("INSERT INTO SOLUTIONIMAGES(PROBLEMINDEX, IMAGENAME, IMAGE) VALUES(?, ?, ?)");
            prepStat.setString(1, "TEST");
            prepStat.setString(2, "TEST");
            prepStat.setBytes(3, _byteImage);
            prepStat.execute();
        } catch (Exception e) {
            SbMessage.println(e, "Error loading images");
        }

    }
}
