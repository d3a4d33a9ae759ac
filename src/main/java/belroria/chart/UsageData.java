package belroria.chart;

/**
 * The views of one book (textcode) in a data point's range; title is the book's name.
 */
public class UsageData {
    public String title;
    String _textcode;
    long _hitCount;

    public UsageData(String title, String textcode, long hitCount) {
        this.title = title;
        _textcode = textcode;
        _hitCount = hitCount;
    }

    public String getTextcode() {
        return _textcode;
    }

    public long getHitCount() {
        return _hitCount;
    }
}
