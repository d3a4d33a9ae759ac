/*
 * Holds the settings that choose the tutor templates, frames and default problem statement that
 * the solution writers use. The no-argument constructor sets defaults, some taken from
 * BelroRiaProperties. The textcode constructor starts from those defaults, then looks up a
 * TUTOR_PROPERTIES row and, when one exists, replaces the side frame, header and footer and marks
 * itself custom.
 */
package belroria.solution.writer;

import belroria.BelroRiaProperties;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbException;

/** Hold the properties of how to print out the tutor
 */
public class TutorProperties {
	String tutor; 
	String tutorData;
	/**
	 * Defaults kept unless a TUTOR_PROPERTIES row is found.
	 */
	String tutorSideFrame = "/tutor2/tutor_side.html";
	String tutorHeader = "/tutor2/tutor_top.html";
	String tutorFooter = "/tutor2/tutor_footer.html";
	String template;
	/**
	 * False by default, so getContext leaves sourceImageURI null.
	 */
	boolean useHttpBase;
	String problemStatement;
	
	/**
	 * True if this is custom tutor for a specific book
	 */
	boolean _isCustom;
	
	public TutorProperties() {
		tutor = "/web/tutor/solution_fragment.html";
		tutorData = "/web/tutor/solution_data.js";
		template = BelroRiaProperties.getInstance().getDefaultBelroriaTutorTemplate();
		problemStatement = BelroRiaProperties.getInstance().getDefaultBelroriaTutorProblemStatement();
	}
	
	/** Tutor properties for a specific textcode
	 * 
	 * @param textcode
	 */
	public TutorProperties(String textcode) {
		this();
		try {
			// escape quotes so the textcode stays a literal
			String safeTextcode = textcode == null ? null : textcode.replace("'", "''");
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", "select * from TUTOR_PROPERTIES where TEXTCODE = '" + safeTextcode + "'");
			// Only the first row is used when several match.
			if(rs.getTotalRowCount() != 0) {
				SbRecordSetRow row = rs.getRow(0);
				
				tutorSideFrame = row.getString("tutor_side");
				tutorHeader = row.getString("tutor_header");
				tutorFooter = row.getString("tutor_footer");
				
				_isCustom = true;
			}
		}
		catch(SbException sb1) {
			// Database errors are only logged; the constructor does not throw and the defaults
			// remain.
			SbLogger.postMessage(sb1);
		}
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
	public String getID() {
		// Gives "default" unless a TUTOR_PROPERTIES row was found.
		return !_isCustom ? "default" : " customized for this text";
	}

	public String getTutorFooter() {
		return tutorFooter;
	}

	public void setTutorFooter(String tutorFooter) {
		this.tutorFooter = tutorFooter;
	}

	public String getTutorHeader() {
		return tutorHeader;
	}

	public void setTutorHeader(String tutorHeader) {
		this.tutorHeader = tutorHeader;
	}

	public String getTutorSideFrame() {
		return tutorSideFrame;
	}

	public void setTutorSideFrame(String tutorSideFrame) {
		this.tutorSideFrame = tutorSideFrame;
	}

	public String getTutor() {
		return tutor;
	}

	public void setTutor(String tutor) {
		this.tutor = tutor;
	}

	public String getProblemStatement() {
		return problemStatement;
	}

	public void setProblemStatement(String problemStatement) {
		this.problemStatement = problemStatement;
	}

	public boolean isUseHttpBase() {
		return useHttpBase;
	}

	public void setUseHttpBase(boolean useHttpBase) {
		this.useHttpBase = useHttpBase;
	}

	public String getTutorData() {
		return tutorData;
	}

	public void setTutorData(String tutorData) {
		this.tutorData = tutorData;
	}
	
}
