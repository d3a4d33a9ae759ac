/*
 * Window that confirms deleting the SOLUTIONS rows that match a solution index. It lists the
 * index's parts and shows how many rows a count query with the same WHERE clause matches. The
 * Delete button then runs the DELETE. On success the caller's listener gets a "delete ok" event
 * and the window closes; on failure the active application shows an error.
 */
package belroria.echo2;

import echopointng.PushButton;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.Statement;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbUtilities;

public class DeleteSolutionWindow extends WindowPane {

	SolutionIndex _solInd;
	ActionListener _listener;
	
	public DeleteSolutionWindow(SolutionIndex si, ActionListener al) {
		this._solInd = si;
		this._listener = al;
		
		ContentPane cp = new ContentPane();
		Column colMain = new Column();
		colMain.add(new Label("Book: " + si.getTextcode()));
		colMain.add(new Label("Chapter: " + si.getChapter()));
		colMain.add(new Label("Section: " + si.getSection()));
		colMain.add(new Label("Problem Set: " + si.getProbset()));
		colMain.add(new Label("Page: " + si.getPagenumber()));
		colMain.add(new Label("Problem Number: " + si.getProbnum()));
			
		// The rows are counted when the window is built, so the number can be out of date by the
		// time Delete is pressed.
		int willDelete = getWillDelete(si);
		colMain.add(new Label("Will Delete == " + willDelete));

		PushButton pButton;
		pButton = new PushButton("Delete");
		pButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				doDelete(_solInd);
			}});
		colMain.add(pButton);
		
		add(colMain);
	}

	private void doDelete(SolutionIndex si) {
		setTitle("Delete Solutions: " + si);
		Connection conn=null;
		try {
			String sql = "DELETE "
					+ " FROM SOLUTIONS "
					+ SolutionIndex.getWhere(si);
			
			 conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
			Statement stmt = conn.createStatement();
			@SuppressWarnings("unused")
			int nupdate = stmt.executeUpdate(sql);
				
			// The listener is called only after executeUpdate returns without throwing, so the
			// window stays open when the delete fails.
			_listener.actionPerformed(new ActionEvent(this, "delete ok"));
			this.setVisible(false);
			dispose();
			
		}
		catch(Exception e) 	{
			SolutionExplorerApplication ap = SolutionExplorerServlet.getApp();
			ap.showError(e, "There was an error deleting records");
		}
		finally {
			// The connection is closed whether or not the delete succeeded, and any error while
			// closing is ignored.
			if(conn != null) {
				try {
					/**
					 * Close it here
					 */
					conn.close();
				}
				catch(Exception e) {
					
				}
			}
		}
	}

	/**
	 * Returns the first column of the first row of the count query. After a failure it prints the
	 * trace, shows an error and returns 0, so 0 can mean either no matches or a failure.
	 */
	public static int getWillDelete(SolutionIndex si) {
		try {
			String sql = "select count(*) FROM SOLUTIONS" + SolutionIndex.getWhere(si);
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().
			getSbDBConnection().createRecordSet("query", sql);
			SbRecordSetRow row = rs.getRow(0);
			return SbUtilities.getInt(row.getColumnValue(0));
		}
		catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "There was an error counting the records to delete");
			return 0;
		}
		
	}
	
}
