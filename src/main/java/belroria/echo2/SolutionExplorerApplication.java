/*
 * Echo2 application for one session. init builds a window with a book select field, a menu bar
 * (Open, a goto field with Goto, Refresh, Logout) and an external event monitor, then checks the
 * belroria_admin cookie. Opening a book creates a new WindowPane holding a SolutionExplorer, which
 * is kept in _listSE until its window closes, so Refresh can reach every open explorer. Goto
 * requests from the field, from external events or from the initial "goto" parameter go through
 * showSolutionExplorer(SolutionIndex), which finds the book by text code and then navigates the
 * new explorer.
 */
package belroria.echo2;

import echopointng.ExternalEventMonitor;
import echopointng.MenuBar;
import echopointng.MenuItem;
import echopointng.Separator;
import echopointng.externalevent.ExternalEvent;
import echopointng.externalevent.ExternalEventListener;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.Window;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;

public class SolutionExplorerApplication extends ApplicationInstance {
    /**
     * Root pane of the window; explorers, error windows and added windows are all placed here.
     */
    ContentPane _contentPane;

    /**
     * Books loaded from BOOKINFO during init, in textcode order; the goto lookup scans this model
     * by text code.
     */
    DefaultListModel _lModel;

    SelectField _selectField;

    /** Get the request parameters from the servlet container.
     *
     * @return a Map of the current request parameters.  This application
     *         returns a copy of the initial request parameters provided for
     *         the session, which comprise any query parameters within the
     *         URL used to initiate the session.
     */
    public Map getParameters() {
        Map initParams = ((ContainerContext) getContextProperty(
                ContainerContext.CONTEXT_PROPERTY_NAME)).getInitialRequestParameterMap();
        return initParams;
    }

    /**
     * @see nextapp.echo2.app.ApplicationInstance#init()
     */
    public Window init() {
	// The window is returned even when setup throws; the failure is then reported through
	// showError.
	Window window = new Window();
	try {
	    
	    ExternalEventMonitor externalEventMonitor = new ExternalEventMonitor();
	    
	    externalEventMonitor.addExternalEventListener(new ExternalEventListener() {
		    public void externalEvent(ExternalEvent event) {		    	
		        Map mMap = event.getParameterMap();
		        String gt = event.getParameter("goto");
		        // A missing or empty "goto" does nothing except print the log line. A failure
		        // while opening is shown to the user, not thrown back to the monitor.
		        if(gt != null && gt.length() > 0) {
		    	ProblemID pid = new ProblemID(gt);
		    	SolutionIndex si = new SolutionIndex(pid);
		    	try {
		    	    showSolutionExplorer(si);
		    	}
		    	catch(Exception ex) {
		    	    showError(ex,"Could not goto view");
		    	}
		        }
		        System.out.println("External event raised");
		    }
		});
	    
	    
	    _contentPane = new ContentPane();
	    window.setContent(_contentPane);
	    window.setTitle("Belroria Solution Explorer: 2.1");
	    
	    this.getActive().addPropertyChangeListener(
							     new PropertyChangeListener() {
								 public void propertyChange(PropertyChangeEvent evt) {
								     System.out.println("Property changed: " + evt);
								 }
							     });
							      
							      // create a list model of books from the database
							      //
							      this._lModel = this.createBookListModel();
							      
							      // If the book query failed, the model is empty and the field has
							      // nothing to select.
							      _selectField = new SelectField(_lModel);
							      
							      // add an ActionListener to the list for books selected
							      _selectField.addActionListener(new ActionListener() {
								      public void actionPerformed(ActionEvent e) {
								      // Every selection opens another explorer window; a window
								      // already open for the same book is not reused.
								      showSolutionExplorer( (BookData) _selectField.getSelectedItem());
								      
								  }
							      });
							      
							      SplitPane split = new SplitPane(5);
							      // Places the separator 75 pixels in, leaving that space for the
							      // select row and menu bar.
							      split.setSeparatorPosition(new Extent(75));
							      
							      MenuBar mb = new MenuBar();
							      MenuItem mItem;
							      
							      
							      // Menubar actions
							      mItem = new MenuItem("Open");
							      mItem.addActionListener(new ActionListener() {
								      public void actionPerformed(ActionEvent e) {
								      // Open does nothing when no book is selected.
								      if(_selectField.getSelectedItem() != null)
								      showSolutionExplorer( (BookData) _selectField.getSelectedItem());
								  }
							      });
							      
							      mb.add(mItem);
							      mb.add( new Separator());
							      
							      final TextField tf = new TextField();
							      
							      // Support for gotoing solutionindex
							      ActionListener gotoL = new ActionListener() {
								      // Shared by the field's Enter action and the Goto item, so
								      // both read the field's current text. Per the tooltip, the
								      // text may be a partial index.
								      public void actionPerformed(ActionEvent event) {
								      String gt = tf.getText();
								      ProblemID pid = new ProblemID(gt);
								      SolutionIndex si = new SolutionIndex(pid);
								      try {
									  showSolutionExplorer(si);
								      }
								      catch(Exception ex) {
									  showError(ex,"Could not goto view");
								      }
								  }};
								  
								  mItem = new MenuItem("Goto");
								  mItem.setToolTipText("Load the problemindex at left into a new explorer window");
								  mItem.addActionListener(gotoL);
								  
								  tf.setWidth(new Extent(200));
								  tf.setToolTipText("Enter full or partial solution index (TEXTNAME_CHAP_SEC_PROBSET_PROBNUM_PAGE)");
								  tf.addActionListener(gotoL);
								  
								  mb.add(tf);
								  mb.add(mItem);
								  
								  mb.add(new Separator());
								  mItem = new MenuItem("Refresh");
								  mItem.setToolTipText("Refresh all windows with database");
								  mItem.addActionListener(new ActionListener() {
									  public void actionPerformed(ActionEvent e) {
									  refreshAllWindows();
								      }
								  });
								  
								  mb.add(mItem);
								  
								  
								  // logout
								  mb.add(new Separator());mb.add(new Separator());
								  mItem = new MenuItem("Logout");
								  mItem.addActionListener(new ActionListener() {
									  public void actionPerformed(ActionEvent e) {
									  doLogout();
								      }});
								  
								  mb.add(mItem);
								  
								  Column col = new Column();
								  // The monitor is placed in the displayed column so that it is
								  // part of the component tree.
								  col.add(externalEventMonitor);
								  
								  split.setBackground(Color.LIGHTGRAY);
								  Row header = new Row();
								  
								  Row row = new Row();
								  row.add(new Label("Select a book: "));
								  row.add(_selectField);
								  row.add(mb);
								  row.add(header);
								  col.add(row);
								  
								  // Add the column to the split pane and the split pane to the window
								  split.add(col);
								  
								  _contentPane.add(split);
								  
								  // make sure logged in and admin
								  Cookie[] cookies = SolutionExplorerServlet.getCookies();
								  String admin = BelroRiaUtilities.getCookie(cookies, "belroria_admin");
								  // Only a non-empty belroria_admin cookie lets the user in. The
								  // initial "goto" parameter is handled here, after the select
								  // field and list model exist, because the lookup selects the
								  // book in that field.
								  if(admin != null && admin.length() != 0) {
								      
								      /**
								       * Look for 'goto' guid redirect
								       */
								      Map init = this.getParameters();
								  Object o = init.get("goto");
								  if(o != null) {
								      // Parameter values are String arrays, and only the first is
								      // used.
								      String[] as = (String[])o;
								      ProblemID guid = new ProblemID(as[0]);
								      SolutionIndex si = new SolutionIndex(guid);
								      showSolutionExplorer(si);
								  }
								  }
								  else {
								      // Otherwise the explorer UI is removed and replaced by a
								      // notice whose Try Again button redirects to the logout
								      // page.
								      _contentPane.removeAll();
								      WindowPane ew = new WindowPane();
								      SplitPane sp = new SplitPane(5);
								      ew.setBackground(Color.YELLOW);
								      Label l = new Label("You must be logged in as a Belroria Administrator");
								      Button b = new Button("Try Again");b.setWidth(new Extent(100));
								      b.setBackground(Color.RED);
								      b.addActionListener(new ActionListener() {
									      public void actionPerformed(ActionEvent e) { doLogout();}});
									      sp.add(l);
									      sp.add(b);
									      ew.add(sp);
									      _contentPane.add(ew);
									  }
	}
	catch(Exception e) {
	    e.printStackTrace();
	    showError(e, "Could not set up the explorer window");
	}
	return window;
    }
    
    public void refreshAllWindows() {
	// Explorers are refreshed in the order they were opened. One that throws has its trace
	// printed, and the loop goes on to the rest.
	for(int i=0;i<_listSE.size();i++) {
	    try {
		_listSE.get(i).refresh();
	    }
	    catch(Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * addWindow - To the content pane of the application
     * @param window
     */
    public void addWindow(WindowPane window) {
        this._contentPane.add(window);
    }
    
    private void doLogout() {
	// Queues a browser redirect on the active instance; it reaches the client with the next
	// response.
	ApplicationInstance.getActive().enqueueCommand(new BrowserRedirectCommand("/solutionexplorer_logout"));
    }
    /**
     * Explorers whose windows are open. showSolutionExplorer(BookData) adds them, and each
     * window's closing listener removes its own.
     */
    List<SolutionExplorer> _listSE=new ArrayList<SolutionExplorer>();
    /**
     * The error window most recently created by showError.
     */
    ErrorWindow _errorWindow;
    
    
    /**
     * Launch the SolutionExplorer window with the given BookData
     * 
     * @param book
     * 
     * @return SolutionExplorer explorer added launched
     */
    private SolutionExplorer showSolutionExplorer(BookData book) {
    	

	
	// New 600 by 400 window titled with the book's text code.
	WindowPane window = new WindowPane("Exploring '" + book.getTextCode() + "'", new Extent(600), new Extent(400));

	final SolutionExplorer se = new SolutionExplorer(book);
	window.addWindowPaneListener(new WindowPaneListener() {
		public void windowPaneClosing(WindowPaneEvent e) {
		    // Dropping the explorer here stops refreshAllWindows from refreshing closed windows.
		    _listSE.remove(se);
		}
	    });

	_listSE.add(se);
	window.add(se);
	
	this._contentPane.add(window);
	
	return se;
    }

    public void showSolutionTable() {
    	WindowPane wp = new WindowPane();
    	
        _contentPane.add(wp);

    }

    /**
     * Launch a new SolutionExpoler with the chapter/section/probset etc 
     * set using the given SolutionIndex
     * 
     * @param si
     * @throws Exception
     */
    public void showSolutionExplorer(SolutionIndex si) throws Exception {
	boolean found=false;
	SolutionExplorer se=null;
	// Linear scan for the first book whose text code equals the index's. For example, if that book
	// is entry 3, the select field moves to entry 3, a new explorer opens on the book and
	// gotoIndex is called on it.
	for(int i=0;i<_lModel.size();i++) {
	    BookData bd = (BookData)_lModel.get(i);
	    if(bd.getTextCode().equals(si.textcode)) {
		this._selectField.setSelectedIndex(i);
		se = this.showSolutionExplorer(bd);
		found=true;
		break;
	    }
	}
	if(!found) {
	    // An unknown code shows an error and leaves se null, so no navigation happens and nothing
	    // is thrown.
	    showError(new Exception(), "No such book '" + si.textcode + "'");
	}
	if(se != null) {
	    se.gotoIndex(si);
	}
    }

    /**
     * Create a default list model used by the
     * book select list box
     * 
     * @return
     */
    private DefaultListModel createBookListModel() {

	// Each BOOKINFO row becomes a BookData. Rows added before a failure stay in the model, which
	// is still returned after the error is shown.
	DefaultListModel lm = new DefaultListModel();
	try {
		String sql="select textname, textcode, pubdate,publisher, author, imagefile from BOOKINFO order by textcode";
		 	SbRecordSet rs = BelroRiaProperties.getInstance().
			getDataSourceObject().getSbDBConnection().createRecordSet("", sql);

		
		int t= rs.getTotalRowCount();
		for(int i=0;i<t;i++) {
			lm.add(new BookData(rs.getRow(i)));
		}
	}
	catch(Exception e) {
		e.printStackTrace();
		showError(e, "Could not load the book list");
	}
	
	return lm;
    }

    private SbRecordSet getBookListRecordSet() {
    	try {
    		String sql="select textname, textcode, pubdate, author, imagefile from BOOKINFO order by textcode";
    		 	SbRecordSet rs = BelroRiaProperties.getInstance().
    			getDataSourceObject().getSbDBConnection().createRecordSet("", sql);

    		return rs;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	    return null;
    	}
    }
    /**
     * showError
     *
     * add an Error Window
     */
    public void showError(Throwable th, String msg) {
    	// The throwable, when given, is logged at info level before the window is shown.
    	if(th != null)
    		LoggerFactory.getLogger(getClass()).info("Error", th);
    	// Only a currently visible error window is closed first. ErrorWindow makes itself visible,
    	// so the new one appears as soon as it is added.
    	if (_errorWindow != null && _errorWindow.isVisible()) {
    	    _errorWindow.setVisible(false);
    	    _errorWindow.dispose();
    	    _errorWindow = null;
        }
    	_errorWindow = new ErrorWindow(th, msg);
        this.addWindow(_errorWindow);
    }
}
