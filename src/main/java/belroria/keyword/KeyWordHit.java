package belroria.keyword;

/**
 * A solution matched by a keyword sequence.
 */
public class KeyWordHit {
    String sequence;
    String problemIndex;

    public KeyWordHit(String sequence, String problemIndex) {
        this.sequence = sequence;
        this.problemIndex = problemIndex;
    }
}
