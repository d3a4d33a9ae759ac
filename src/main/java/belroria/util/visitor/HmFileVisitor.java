package belroria.util.visitor;

/**
 * Rewrites the text of one file met by a FileVisitorManager walk.
 */
public interface HmFileVisitor {

    /**
     * @param rawIn the file's text
     * @param depth how many folders below the walk's starting folder the file sits (0 = in it)
     * @return the text to keep for the file
     */
    String processString(String rawIn, int depth);
}
