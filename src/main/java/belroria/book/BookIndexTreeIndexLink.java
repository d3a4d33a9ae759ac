package belroria.book;

/**
 * One link of the tree index (a bread crumb or an entry of the list): its label and href.
 */
public class BookIndexTreeIndexLink {

	String _label;
	String _href;

	public BookIndexTreeIndexLink(String label, String href) {
		_label = label;
		_href = href;
	}

	public String getLabel() {
		return _label;
	}

	public String getHref() {
		return _href;
	}
}
