package belroria.thinkwell;

import org.htmlparser.tags.CompositeTag;

/**
 * A composite tag for B, so that ThinkwellParser can read the header text between &lt;b&gt; and
 * &lt;/b&gt; as the tag's children.
 */
public class BoldTag extends CompositeTag {
    private static final String[] mIds = new String[] { "B" };

    public BoldTag() {
    }

    public String[] getIds() {
        return mIds;
    }
}
