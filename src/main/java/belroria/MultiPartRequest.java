package belroria;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** A multipart/form-data request (a form with file fields) whose files are saved
 * into a directory. The parsing is done by commons-fileupload.
 */
public class MultiPartRequest {
	Map<String, File> _files = new LinkedHashMap<String, File>();
	Map<String, String> _contentTypes = new LinkedHashMap<String, String>();

	/** Reads the whole request and saves each uploaded file, under its own
	 * name (without the client's path), into saveDir.
	 * 
	 * @param req
	 * @param saveDir
	 * @throws IOException if the request is not multipart or a file cannot be saved
	 */
	public MultiPartRequest(HttpServletRequest req, String saveDir) throws IOException {
		if (!ServletFileUpload.isMultipartContent(req))
			throw new IOException("Posted content type isn't multipart/form-data");
		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
			for (FileItem item : items) {
				if (item.isFormField())
					continue;
				String name = item.getName() == null ? "" : item.getName();
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				File file = null;
				// a file field left empty is named with no file
				if (name.length() > 0) {
					file = new File(saveDir, name);
					item.write(file);
				}
				_files.put(item.getFieldName(), file);
				_contentTypes.put(item.getFieldName(), item.getContentType());
			}
		} catch (IOException ie) {
			throw ie;
		} catch (Exception e) {
			throw new IOException("Error reading multipart request: " + e.getMessage(), e);
		}
	}

	/** The names of the file fields */
	public Enumeration getFileNames() {
		return Collections.enumeration(_files.keySet());
	}

	/** The name the field's file was saved under, or null if none was sent */
	public String getFilesystemName(String name) {
		File file = _files.get(name);
		return file == null ? null : file.getName();
	}

	public String getContentType(String name) {
		return _contentTypes.get(name);
	}

	/** The saved file of the field, or null if none was sent */
	public File getFile(String name) {
		return _files.get(name);
	}
}
