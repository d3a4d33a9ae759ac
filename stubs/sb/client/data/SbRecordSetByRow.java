/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import sb.util.SbFieldInfo;

/** An empty record set whose columns are the fields of a definition; rows are added one by one. */
public class SbRecordSetByRow extends SbRecordSet {

	public SbRecordSetByRow(SbFieldInfo fields) {
		super("");
		for (String sName : fields.getNames()) {
			addColumn(sName);
		}
	}
}
