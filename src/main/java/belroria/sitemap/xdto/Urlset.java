/*
 * An ordered, mutable list of Url entries with index-checked get and set, bulk array get and
 * replace, and iterator and enumeration views. The list is raw, so reads cast to Url.
 */
package belroria.sitemap.xdto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Urlset implements Serializable {
    private List _urlList;

    public Urlset() {
        _urlList = new ArrayList();
    }

    public void addUrl(Url vUrl) throws IndexOutOfBoundsException {
        _urlList.add(vUrl);
    }

    /**
     * index may equal the size to append; beyond that ArrayList throws.
     */
    public void addUrl(int index, Url vUrl) throws IndexOutOfBoundsException {
        _urlList.add(index, vUrl);
    }

    public Enumeration enumerateUrl() {
        return Collections.enumeration(_urlList);
    }

    /**
     * The explicit check gives a message with the valid range; on an empty list that reads
     * [0..-1].
     */
    public Url getUrl(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= _urlList.size()) {
            throw new IndexOutOfBoundsException("getUrl: Index value '" + index + "' not in range ["
                                                + "0.." + (_urlList.size() - 1) + "]");
        }

        return (Url) _urlList.get(index);
    }

    /**
     * Returns a new array, so changing it does not change the list.
     */
    public Url[] getUrl() {
        int size = _urlList.size();
        Url[] mArray = new Url[size];
        return (Url[]) _urlList.toArray(mArray);
    }

    public int getUrlCount() {
        return _urlList.size();
    }

    /**
     * The iterator's remove changes this list, and changing the list directly during iteration
     * makes the iterator fail.
     */
    public Iterator iterateUrl() {
        return _urlList.iterator();
    }

    public void removeAllUrl() {
        _urlList.clear();
    }

    /**
     * Removes only the first equal entry; Url keeps Object's equals, so this matches the same
     * instance.
     */
    public boolean removeUrl(Url vUrl) {
        boolean removed = _urlList.remove(vUrl);
        return removed;
    }

    /**
     * No explicit range check here; ArrayList throws for a bad index.
     */
    public Url removeUrlAt(int index) {
        Object obj = _urlList.remove(index);
        return (Url) obj;
    }

    public void setUrl(int index, Url vUrl) throws IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= _urlList.size()) {
            throw new IndexOutOfBoundsException("setUrl: Index value '" + index
                                                + "' not in range [0.."
                                                + (_urlList.size() - 1) + "]");
        }

        _urlList.set(index, vUrl);
    }

    /**
     * Replaces all entries with the array's elements in order, keeping nulls; a null array throws
     * NullPointerException after the list has been cleared.
     */
    public void setUrl(Url[] vUrlArray) {
        //-- copy array
        _urlList.clear();

        for (int i = 0; i < vUrlArray.length; i++) {
                _urlList.add(vUrlArray[i]);
        }
    }
}
