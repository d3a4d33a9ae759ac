/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of strings with a cursor (setHead / isMore / getCurrent / getNext / moveNext).
 * A new list's cursor is at its head.
 */
public class SbStringList {
	private final List<String> _list = new ArrayList<String>();
	private int _iCursor = 0;

	public SbStringList() {
	}

	/** A list of the tokens of sText split at each occurrence of sDelim (empty tokens are kept). */
	public SbStringList(String sText, String sDelim) {
		addElements(sText, sDelim);
	}

	/** Adds the element (null is kept as null, anything else by its toString()). */
	public void addElement(Object o) {
		_list.add(o == null ? null : o.toString());
	}

	/**
	 * Adds the tokens of sText split at each occurrence of the literal sDelim; empty tokens are
	 * kept, a null or empty text adds nothing.
	 */
	public void addElements(String sText, String sDelim) {
		if (sText == null || sText.length() == 0)
			return;
		if (sDelim == null || sDelim.length() == 0) {
			_list.add(sText);
			return;
		}
		int iStart = 0;
		int iPos;
		while ((iPos = sText.indexOf(sDelim, iStart)) >= 0) {
			_list.add(sText.substring(iStart, iPos));
			iStart = iPos + sDelim.length();
		}
		_list.add(sText.substring(iStart));
	}

	public int getCount() {
		return _list.size();
	}

	public String getElementAt(int i) {
		return _list.get(i);
	}

	/** Removes the element; the cursor keeps pointing at the same following element. */
	public void removeElementAt(int i) {
		_list.remove(i);
		if (i < _iCursor)
			_iCursor--;
	}

	/** Index of the first element equal to s, or -1. */
	public int Search(String s) {
		return _list.indexOf(s);
	}

	public String[] getArray() {
		return _list.toArray(new String[_list.size()]);
	}

	public void clear() {
		_list.clear();
		_iCursor = 0;
	}

	public void setHead() {
		_iCursor = 0;
	}

	public boolean isMore() {
		return _iCursor < _list.size();
	}

	/** The element at the cursor, or null past the end. */
	public String getCurrent() {
		return isMore() ? _list.get(_iCursor) : null;
	}

	/** Returns the element at the cursor and moves the cursor on (null past the end). */
	public String getNext() {
		String s = getCurrent();
		if (isMore())
			_iCursor++;
		return s;
	}

	public void moveNext() {
		if (isMore())
			_iCursor++;
	}

	/** The elements joined with newlines. */
	public String toString() {
		return toString("\n");
	}

	/** The elements joined with sSep. */
	public String toString(String sSep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _list.size(); i++) {
			if (i > 0)
				sb.append(sSep);
			sb.append(_list.get(i));
		}
		return sb.toString();
	}
}
