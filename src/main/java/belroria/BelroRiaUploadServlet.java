/*
 * Servlet that accepts a multipart upload and saves it into a new timestamped directory under the
 * configured temp directory. It unzips the file unless the name ends in .crd, .inmh or
 * .inmh_assessment, then starts an UploadThread with the file, the directory, the extension flags
 * and the response writer. Progress lines are written to the response as HTML fragments.
 * _multiRequest is one field shared by all requests, so creating it and reading the file out of it
 * happen together under the servlet's lock.
 */
package belroria;

import belroria.upload.UploadThread;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.logger.SbLogger;

public class BelroRiaUploadServlet extends HttpServlet {
	MultiPartRequest _multiRequest;
	
	public BelroRiaUploadServlet() {
		System.out.println("Starting servlet");
	}

	/**
	 * Service request
	 * 
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html");
		PrintWriter resourcePrintWriter = res.getWriter();
		try {

			// Appending the current time in milliseconds gives each request its own directory
			// name.
			String _temporaryDirectory = BelroRiaProperties.getInstance().getTempDirectory()+ "/upload_" + System.currentTimeMillis();			
			
			resourcePrintWriter.println("Cleaning upload directory: " + _temporaryDirectory);
			File fileBaseDir = new File(_temporaryDirectory);

			// Create base dir
			fileBaseDir.mkdirs();
			// mkdirs also returns false when the directory already exists, so the check looks at
			// existence rather than the return value.
			if (fileBaseDir.exists() == false)
				throw new BelroRiaException("Could not create base directory: "
						+ _temporaryDirectory);
			
			resourcePrintWriter.println("<br>Done ...");
			File uploadedFile;
			// Without this lock a concurrent request could replace _multiRequest between its
			// creation and uploadFile reading from it.
			synchronized (this) {
				_multiRequest = new MultiPartRequest(req,_temporaryDirectory);
				resourcePrintWriter.println("<br>Uploading file ...");
				uploadedFile = uploadFile(_temporaryDirectory);
			}
			resourcePrintWriter.println("<br>Done");

			boolean isConcordance = uploadedFile.getName().endsWith(".crd");
			
			String name = uploadedFile.getName();
			// Names ending in .inmh_link are not in the skip test below, so they are unzipped, and
			// the flag is still passed to the thread.
			boolean isInmh = name.endsWith(".inmh");
			boolean isInmhLink = name.endsWith(".inmh_link");
			boolean isInmhAssessment = name.endsWith(".inmh_assessment");
						

			if (isConcordance || isInmh || isInmhAssessment) {
				// do nothing, do not unzip
			} else { // unzip any resources
				resourcePrintWriter.println("<br>Unzipping file ...");
				BelroRiaUtilities.unzipFile(uploadedFile, _temporaryDirectory);
				resourcePrintWriter.println("<br>Done");
			}

			UploadThread thread = new UploadThread(uploadedFile, _temporaryDirectory, resourcePrintWriter,
					isConcordance,isInmh,isInmhLink,isInmhAssessment);
			// service returns as soon as the thread starts and does not wait for it.
			thread.start();
		} catch (Exception oE) {
			// Errors go both to the response text and to the log; the response status is left
			// unchanged.
			resourcePrintWriter.println("Error processing file: " + oE.getMessage());
			SbLogger.postMessage("Error processing file: " + oE.getMessage(), "error", oE);
		}
	} // service

	private Cookie login(HttpServletRequest req,
			HttpServletResponse res) throws BelroRiaException {
		Cookie[] aCookies = req.getCookies();

		for (int iIdx = 0; iIdx < aCookies.length; iIdx++) {
			if (aCookies[iIdx].getName().equals("hotmathsystem")) {
				return aCookies[iIdx];
			}
		}

		throw new BelroRiaException("Sorry, you are not logged in");

	} // login

	/**
	 * Uploads a file to a target directory
	 * 
	 * @param sUploadDir
	 *            to receive the uploaded file
	 * @return the uploaded file
	 * @throws IOException
	 * @throws BelroRiaException
	 */
	private File uploadFile(String sUploadDir) throws IOException,
			BelroRiaException {
		// Only the first file part is taken. With no file parts the result is null, and service
		// then fails on getName, which its catch reports as an error.
		Enumeration files = _multiRequest.getFileNames();
		File fileUploaded = null;
		while (files.hasMoreElements()) {
			String name = (String) files.nextElement();
			String filename = _multiRequest.getFilesystemName(name);
			String type = _multiRequest.getContentType(name);
			File f = _multiRequest.getFile(name);
			if (f != null) {
				SbLogger.postMessage("Upload file: " + f.toString() + "  length: "
						+ f.length());
			}
			fileUploaded = f;
			break; // only process first for now
		} // while

		return fileUploaded;
	}

} // class
