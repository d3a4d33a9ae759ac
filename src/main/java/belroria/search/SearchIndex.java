/*
 * Names one Lucene index and finds its folder. getIndexDirectory builds the path again on each
 * call from the current textindex directory property.
 */
package belroria.search;

import belroria.BelroRiaProperties;

import java.io.File;

/**
 * A named Lucene index, stored in the folder <textindex.directory>/<name>.
 */
public class SearchIndex {
    private String name;

    public SearchIndex(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public File getIndexDirectory() {
        return new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), name);
    }

    public String toString() {
        return name;
    }
}
