/*
 * Collects the problems loaded by an upload together with a log directory, which is /temp until it
 * is set.
 */
package belroria.upload;

import belroria.ProblemID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadResults {
	
	List<ProblemID> uploadedSolutions = new ArrayList<ProblemID>();
	
	File logDirectory = new File("/temp");

	public File getLogDirectory() {
		return logDirectory;
	}

	public void setLogDirectory(File logDirectory) {
		this.logDirectory = logDirectory;
	}

	public String getTextCode() {
		// The text code is the book of the first uploaded solution, or null when nothing was
		// uploaded.
		return uploadedSolutions.size() == 0 ? null : uploadedSolutions.get(0).getBook();
	}

	public List<ProblemID> getUploadedSolutions() {
		return uploadedSolutions;
	}
}
