package belroria.thinkwell;

import org.htmlparser.tags.CompositeTag;

/**
 * A composite tag for the DISK element of the Thinkwell index, so that ThinkwellParser can read
 * the disk text between &lt;disk&gt; and &lt;/disk&gt; as the tag's children.
 */
public class DiskTag extends CompositeTag {
    private static final String[] mIds = new String[] { "DISK" };

    public DiskTag() {
    }

    public String[] getIds() {
        return mIds;
    }
}
