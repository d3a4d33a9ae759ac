/*
 * Modal window that shows a message and a Close button, which hides and disposes it. It makes
 * itself visible on construction, so callers only need to add it to a pane.
 */
package belroria.echo2;

import echopointng.PushButton;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class ErrorWindow extends WindowPane {

	public ErrorWindow(Throwable th, String msg) {
		setModal(true);
		setStyleName("ErrorWindow");
		ContentPane cp = new ContentPane();
		Column colMain = new Column();
		if(th != null) {
			// For example, "Could not load the book list" with an SQLException becomes "Could not
			// load the book list (java.sql.SQLException)".
			msg += " (" + th.getClass().getName() + ")";
		}
		colMain.add(new Label(msg));
		PushButton pButton;
		pButton = new PushButton("Close");
		pButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
				dispose();
				
			}});
		colMain.add(pButton);
		add(colMain);
		setVisible(true);
	}

}
