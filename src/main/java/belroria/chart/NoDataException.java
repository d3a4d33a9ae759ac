package belroria.chart;

/**
 * There is no data to draw a chart from.
 */
public class NoDataException extends Exception {
    public NoDataException() {
        super();
    }

    public NoDataException(String msg) {
        super(msg);
    }
}
