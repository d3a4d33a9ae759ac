package belroria.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One point of a usage chart: a labelled time range (start to end, both inclusive), the number of
 * solutions viewed in it and the views per book (UsageData), filled by UsageDataSet.getDataByRange.
 */
public class DataPoint {
    public String label;
    public Date start;
    public Date end;
    public int weekNumber;
    public int count;
    public List data = new ArrayList();
}
