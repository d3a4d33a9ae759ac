/*
 * Stores images through CollabSessionResourceManager and reads them back through
 * CollabResourceServlet, capturing its answer with a proxied response. The get helper sends
 * resource_id to /collab/whiteboard, collects every byte written to the output stream and asserts
 * the content type image/png. The second test passes an empty image and three URLs to saveResource
 * and expects a BelroRiaException for each.
 */
package belroria.collab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.TestSettings;
import belroria.collab.resource.CollabResourceServlet;
import belroria.collab.resource.CollabSessionResourceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Session resources: saved from a stream, bytes or a URL, and served by /collab/whiteboard.
 */
public class CollabResourceTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	/**
	 * Returns the bytes the servlet wrote, and fails unless the content type set was image/png.
	 */
	private static byte[] get(String resourceId) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final Map<String, Object> record = new HashMap<String, Object>();
		// Only write(int) is overridden, so all output reaches the buffer byte by byte through the
		// base class's array writes.
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) throws IOException {
				bytes.write(b);
			}
		};
		// Only getOutputStream and setContentType are answered; every other call returns null.
		HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class, (p, m, a) -> {
			if (m.getName().equals("getOutputStream"))
				return out;
			if (m.getName().equals("setContentType"))
				record.put("type", a[0]);
			return null;
		});
		new CollabResourceServlet().service(CollabTestSupport.request(null, "/collab/whiteboard", "resource_id", resourceId), response);
		assertEquals("image/png", record.get("type"));
		return bytes.toByteArray();
	}

	@Test
	public void aSavedImageIsServedByItsId() throws Exception {
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		int id = CollabSessionResourceManager.getInstance().saveResource(new BufferedInputStream(new ByteArrayInputStream(image)));
		// The stored bytes must come back unchanged, byte for byte.
		assertArrayEquals(image, get("" + id));
		// The row is deleted right after the read, because this class has no cleanUp.
		CollabTestSupport.update("delete from RT_SESSION_RESOURCE where resource_id = ?", id);
		// An empty resource_id must make the servlet throw a ServletException whose root cause
		// names the missing parameter.
		try {
			get("");
			fail("no resource_id");
		} catch (ServletException e) {
			assertTrue(e.getRootCause().getMessage().contains("'resource_id' must be set"));
		}
	}

	@Test
	public void emptyImagesAndUrlsOfThisMachineAreRefused() throws Exception {
		// Each source must be refused with BelroRiaException; any other exception propagates and
		// errors the test.
		for (Object source : new Object[] { new byte[0], "http://localhost:8080/x.png", "http://10.0.0.1/x.png", "file:///etc/passwd" }) {
			try {
				if (source instanceof String)
					CollabSessionResourceManager.getInstance().saveResource((String) source);
				else
					CollabSessionResourceManager.getInstance().saveResource(new BufferedInputStream(new ByteArrayInputStream((byte[]) source)));
				// Reached only when saveResource returned without throwing.
				fail("saved " + source);
			} catch (belroria.BelroRiaException e) {
				// refused
			}
		}
	}
}
