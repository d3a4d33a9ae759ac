/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Field definitions parsed from text like {@code <Name=DATE|Type=TextField><Name=Total>}: one
 * {@code <...>} group per field, holding {@code key=value} pairs separated by '|'. Keys are
 * case-insensitive; a group without a Name is skipped.
 */
public class SbFieldInfo {
	private final List<String> _names = new ArrayList<String>();

	public SbFieldInfo(String sDef) {
		if (sDef == null)
			return;
		int iStart;
		int iPos = 0;
		while ((iStart = sDef.indexOf('<', iPos)) >= 0) {
			int iEnd = sDef.indexOf('>', iStart);
			if (iEnd < 0)
				iEnd = sDef.length();
			for (String sPair : sDef.substring(iStart + 1, iEnd).split("\\|")) {
				int iEq = sPair.indexOf('=');
				if (iEq > 0 && sPair.substring(0, iEq).trim().equalsIgnoreCase("name")) {
					_names.add(sPair.substring(iEq + 1).trim());
					break;
				}
			}
			iPos = iEnd + 1;
		}
	}

	/** The field names, in definition order. */
	public String[] getNames() {
		return _names.toArray(new String[_names.size()]);
	}
}
