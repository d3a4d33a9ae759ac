/*
 * Standalone helper that renders the static solution index template for the problems of one fixed
 * book and chapter and writes the result to /temp/solution_index.html.
 */
package belroria.solution;

import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.util.VelocityTemplateClassPathManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbFile;

public class StaticWriterIndex {

	public static void main(String args[]) {
		try {
			String sql = "select problemindex from SOLUTIONS "
					+ "where booktitle = 'lhprecalc07' and chaptertitle = '1' " + 
					"ORDER BY sectiontitle, problemnumber" ;
			// Fetches the problem indexes of that book and chapter, ordered by sectiontitle and
			// problemnumber without the numeric casts StaticWriter uses.
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			
			List<ProblemID> listIndex = new ArrayList<ProblemID>();
			int t = rs.getTotalRowCount();
			for(int i=0;i<t;i++) {
				SbRecordSetRow r = rs.getRow(i);
				listIndex.add(new ProblemID(r.getString("problemindex")));
			}
			
			Map<String, Object> map = new HashMap<String, Object>();
			// Same key and template as StaticWriter's solutions index, so both produce the same
			// page layout.
			map.put("solutions", listIndex);
			
			String indexFile = VelocityTemplateClassPathManager.getInstance().processTemplate(
					"belroria/resources/velocity/static_writer_index.vm",
					map);
			
			SbFile fileOut = new SbFile("/temp/solution_index.html");
			fileOut.setFileContents(indexFile);
			fileOut.writeFileOut();
			
			
		} catch (Exception e) {
			// Errors are only printed; no file is written when the query or render fails.
			e.printStackTrace();
		}
	}
}
