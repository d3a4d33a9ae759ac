package belroria.chart;

/**
 * A subscriber has no solution views in a chart's range (the message is the subscriber id).
 */
public class NoUsageDataException extends NoDataException {
    public NoUsageDataException(String msg) {
        super(msg);
    }
}
