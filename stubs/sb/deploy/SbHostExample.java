/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.deploy;

import java.lang.reflect.InvocationTargetException;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSourceManager;
import sb.timer.TimerAction;
import sb.timer.TimerEvent;
import sb.util.SbUtilities;

/**
 * Example that plays the part of the maker's two host programs, and no more:
 * <ul>
 * <li>{@code -action=CLASS -datasource=NAME -query=SQL}: the admin record editor. It loads the
 * record set of the query (with one new, empty row when the query finds none, as for a record
 * being created), calls {@code processAction(SbDeployObject, SbRecordSet)} of the deploy action
 * class named CLASS, and prints the result, the action's message and the rows.</li>
 * <li>{@code -timer=CLASS}: the scheduler. It creates the TimerAction named CLASS, fires one
 * TimerEvent on it and prints the action's message.</li>
 * </ul>
 */
public class SbHostExample {
	public static void main(String[] args) throws Throwable {
		SbUtilities.addOptions(args);
		try {
			String sTimer = SbUtilities.getOption("timer");
			if (sTimer != null) {
				TimerAction action = (TimerAction) Class.forName(sTimer).newInstance();
				action.handleEvent(new TimerEvent());
				System.out.println(sTimer + ": done; message: " + action.getMessage());
				return;
			}
			String sAction = SbUtilities.getOption("action");
			String sQuery = SbUtilities.getOption("query");
			if (sAction == null || sQuery == null)
				throw new IllegalArgumentException(
						"usage: -timer=CLASS | -action=CLASS -query=SQL [-datasource=NAME (default Belroria)]");
			SbRecordSet rs = DataSourceManager.getInstance().getDataSource(SbUtilities.getOption("Belroria", "datasource"))
					.getSbDBConnection().createRecordSet("", sQuery);
			if (rs.getTotalRowCount() == 0)
				rs.addRow(new SbRecordSetRow(rs));
			Object action = Class.forName(sAction).newInstance();
			Object ok = action.getClass().getMethod("processAction", SbDeployObject.class, SbRecordSet.class)
					.invoke(action, new SbDeployObject(), rs);
			Object message = action.getClass().getMethod("getMessage").invoke(action);
			System.out.println(sAction + ": " + ok + "; message: " + message);
			for (int iRow = 0; iRow < rs.getTotalRowCount(); iRow++) {
				StringBuilder sb = new StringBuilder("row " + iRow + ":");
				for (int iCol = 0; iCol < rs.getColumnCount(); iCol++)
					sb.append(' ').append(rs.getColumnName(iCol)).append('=').append(rs.getColumnValue(iRow, iCol));
				System.out.println(sb);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
