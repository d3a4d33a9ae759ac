package belroria.search.index;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which files an index writer takes: a file is indexed when its path ends with one of the
 * extensions, compared in lower case.
 */
public class Search {
    private List<String> extensions = new ArrayList<String>();

    public Search(String[] extensions) {
        for (String e : extensions) {
            this.extensions.add(e.toLowerCase());
        }
    }

    public boolean shouldIndex(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase();
        for (String ext : extensions) {
            if (p.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
