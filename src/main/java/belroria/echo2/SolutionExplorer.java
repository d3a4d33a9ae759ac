/*
 * Shows one book's stored solutions as an Echo2 split pane: a header with book details and a
 * toolbar, and a tree that loads lazily. The root holds the book label. Each first expansion
 * queries the SOLUTIONS table for the next level down: chapters, sections, problem sets, page
 * numbers, then problem numbers as leaves. Selecting a node rebuilds the toolbar. Its buttons turn
 * the node's ancestry into a SolutionIndex for a view or delete window, or open a single problem
 * in a browser window. After a delete the tree is rebuilt and gotoIndex_Aux re-expands the path to
 * that index.
 */
package belroria.echo2;

import echopointng.PushButton;
import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.ExpandVetoException;
import echopointng.tree.TreeExpansionEvent;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;
import echopointng.tree.TreeWillExpandListener;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.HttpImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbUtilities;

/**
 * Serves both as the split pane holding the header and tree and as the listener for the View
 * Solution button.
 */
public class SolutionExplorer extends SplitPane implements ActionListener {
	/**
	 * Book whose solutions are shown. Its text code scopes every query, and its count is refreshed
	 * by the constructor, by refresh and by the delete callback.
	 */
	BookData book;
	/**
	 * Toolbar row inside the header. The selection listener empties it and refills it with the
	 * buttons that fit the selected node's depth.
	 */
	Row _rowToolbar;
	Tree _tree;
	
	/**
	 * Window features passed to every browser window opened by openWindow.
	 */
	static final String __wFeatures = 
            "scrollbars=yes, resizable=yes, directories=yes, menubar=yes, titlebar=yes, status=yes, location=yes";
	
	/**
	 * Builds the tree with only the root loaded and wires the buttons and listeners. It then lays
	 * out the header and the tree as the two panes of the split.
	 */
	public SolutionExplorer(BookData book) {
		super(5);
		setSeparatorPosition(new Extent(110, Extent.PX));
		this.book = book;
		// The count is -1 if the count query fails, and it is shown through toStringWithCount in
		// the root label.
		book.setCount( getBookCount(book.getTextCode()) );
		DefaultMutableTreeNode root = new SNode(book.toStringWithCount(), true);
		final DefaultTreeModel tModel = new DefaultTreeModel(root);
		// With asksAllowsChildren set, the hasKids flag given to each SNode decides whether a node
		// can expand. Unloaded levels therefore still show as expandable, while problem-number
		// leaves do not.
		tModel.setAsksAllowsChildren(true);
		_tree = new Tree(tModel);
		_tree.collapseAll();
		_tree.setLinesDrawn(true);
		DefaultTreeSelectionModel smodel = new DefaultTreeSelectionModel();
		// Each button acts on the one node returned by getSelectionPath, so only one node may be
		// selected at a time.
		smodel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		_tree.setSelectionModel(smodel);
		_tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(Tree tree, Object value,
					boolean selected, boolean expanded, boolean leaf) {
				return new Label("Yow ");
			}
		});

		final PushButton _btnViewSolutions = new PushButton("View");
		_btnViewSolutions.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent event) {
				// The instanceof chain maps the node's level to how many index fields are filled.
				// The root's String user object gives only the book code and a chapter adds its
				// name. Each deeper level adds one more field, down to a problem number, which
				// adds its page and problem title.
				DefaultMutableTreeNode n = 
					(DefaultMutableTreeNode) _tree.getSelectionPath().
				getLastPathComponent();

				Object userData = n.getUserObject();
				if(userData instanceof String ) {
					BookData bd = book;
					viewSolutions(n, bd.getTextCode(),  null, null,null, 0, null);
				} else if (userData instanceof ChapterData) {
					ChapterData cd = (ChapterData) userData;
					viewSolutions(n, cd.getBook().getTextCode(), cd.getChapterName(),
							null,null, 0, null);							
				} else if (userData instanceof SectionData) {
					SectionData sd = (SectionData) userData;
					viewSolutions(n, sd.getChapter().getBook().getTextCode(),
                            sd.getChapter().getChapterName(),
                            sd.getTitle(), null, 0, null);
				} else if (userData instanceof ProblemSetData) {
					ProblemSetData sd = (ProblemSetData) userData;
					viewSolutions(n, sd.getSection().getChapter().getBook().getTextCode(),
                            sd.getSection().getChapter().getChapterName(),
                            sd.getSection().getTitle(),
                            sd.getTitle(),0, null);					
				} else if (userData instanceof PageNumberData) {
					PageNumberData sd = (PageNumberData) userData;
					viewSolutions(n, sd.getProblemSet().getSection().getChapter().getBook().getTextCode(),
                            sd.getProblemSet().getSection().getChapter().getChapterName(),
                            sd.getProblemSet().getSection().getTitle(),
                            sd.getProblemSet().getTitle(),sd.getPage(), null);						
				} else if (userData instanceof ProblemNumberData) {
					ProblemNumberData sd = (ProblemNumberData) userData;
					viewSolutions(n, sd.getPageNumber().getProblemSet().getSection().getChapter().getBook().getTextCode(),
                            sd.getPageNumber().getProblemSet().getSection().getChapter().getChapterName(),
                            sd.getPageNumber().getProblemSet().getSection().getTitle(),
                            sd.getPageNumber().getProblemSet().getTitle(),sd.getPage(), sd.getTitle());						
				} else {
					// An unexpected user object type is reported as an error, and no window is
					// opened.
					SolutionExplorerServlet.getApp().showError(new Exception(), "Unknown datatype");
				}
			}
		});
		// Uses the same level-to-index mapping as the View button, but opens the delete window,
		// whose callback rebuilds the tree.
		final PushButton _btnDelete = new PushButton("Delete");
		_btnDelete.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent event) {
				DefaultMutableTreeNode n = 
					(DefaultMutableTreeNode) _tree.getSelectionPath().
				getLastPathComponent();

				Object userData = n.getUserObject();
				if(userData instanceof String ) {
					BookData bd = book;
					deleteSolutions(n, bd.getTextCode(),  null, null,null, 0, null);
				} else if (userData instanceof ChapterData) {
					ChapterData cd = (ChapterData) userData;
					deleteSolutions(n, cd.getBook().getTextCode(), cd.getChapterName(),
							null,null, 0, null);					
				} else if (userData instanceof SectionData) {
					SectionData sd = (SectionData) userData;
					deleteSolutions(n, sd.getChapter().getBook().getTextCode(),
                            sd.getChapter().getChapterName(),
                            sd.getTitle(), null, 0, null);
				} else if (userData instanceof ProblemSetData) {
					ProblemSetData sd = (ProblemSetData) userData;
					deleteSolutions(n, sd.getSection().getChapter().getBook().getTextCode(),
                            sd.getSection().getChapter().getChapterName(),
                            sd.getSection().getTitle(),
                            sd.getTitle(),0, null);					
				} else if (userData instanceof PageNumberData) {
					PageNumberData sd = (PageNumberData) userData;
					deleteSolutions(n, sd.getProblemSet().getSection().getChapter().getBook().getTextCode(),
                            sd.getProblemSet().getSection().getChapter().getChapterName(),
                            sd.getProblemSet().getSection().getTitle(),
                            sd.getProblemSet().getTitle(),sd.getPage(), null);						
				} else if (userData instanceof ProblemNumberData) {
					ProblemNumberData sd = (ProblemNumberData) userData;
					deleteSolutions(n, sd.getPageNumber().getProblemSet().getSection().getChapter().getBook().getTextCode(),
                            sd.getPageNumber().getProblemSet().getSection().getChapter().getChapterName(),
                            sd.getPageNumber().getProblemSet().getSection().getTitle(),
                            sd.getPageNumber().getProblemSet().getTitle(),sd.getPage(), sd.getTitle());						
				} else {
					SolutionExplorerServlet.getApp().showError(new Exception(), "Unknown datatype");
				}
			}
		});
        // Handled through its action command by this class's actionPerformed. The selection
        // listener offers it only for problem-number leaves.
        final PushButton _btnViewSolution = new PushButton("View Solution");
        _btnViewSolution.setActionCommand("view_solution");
        _btnViewSolution.addActionListener(this);

		_tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				toolbarClear();
				
				// getPath runs from the root, so its length is the node's depth: 1 for the book, 2
				// for a chapter, and so on up to 6 for a problem number.
				TreeNode[] nodes = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getPath();
				
				// A problem number gets View Solution instead of View, because it stands for one
				// solution rather than a group.
				if(nodes.length == 6) {
					_rowToolbar.add(_btnDelete);
					// show view solution button
                    _rowToolbar.add(_btnViewSolution);
                    
				} else {		
					_rowToolbar.add(_btnDelete);
					_rowToolbar.add(_btnViewSolutions);
				}
				
			}
		});
		_tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}

			// Children come from the database only when the node has none yet, because handleNode
			// skips loaded nodes. Failures are shown to the user and do not veto the expansion.
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				try {
					SNode node = (SNode) event.getPath().getLastPathComponent();
					handleNode(node);
				} catch (Exception ex) {
					SolutionExplorerServlet.getApp().showError(ex, "Error expanding nodes");
				}
			}
		});
		_tree.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				System.out.println("Yow");
			}
		});
	    // The image is referenced by URL under /images/books/, so the browser fetches it from the
	    // server directly.
	    HttpImageReference hi = new HttpImageReference("/images/books/" + book.getBookImage());

		Label l = new Label(hi);
		Row headerRow = new Row();
		Column headerColLeft = new Column();
		Column headerColRight = new Column();
		headerRow.add(headerColLeft);
		headerRow.add(headerColRight);
		
		headerColLeft.add(l);
		
		// Created here, after the listeners that fill it are registered. Those listeners only run
		// on later user events, when this field is already set.
		_rowToolbar = new Row();		
		headerColRight.add(new Label("Title: " + book.getTextName()));
		headerColRight.add(new Label("Author: " + book.getAuthor()));
		headerColRight.add(new Label("Publisher: " + book.getPublisher()));
		headerColRight.add(new Label("Publish date: " + book.getPubdate()));
		headerColRight.add(_rowToolbar);
		
		// The header goes in the first pane and the tree in the second. The separator position set
		// above sizes the first pane.
		add(headerRow);
		add(_tree);
	}



    /**
     * Only the View Solution button uses this listener. That button is offered only at depth 6, so
     * the selected node holds ProblemNumberData, and its GUID is opened.
     */
    public void actionPerformed(ActionEvent event) {
        String ac = event.getActionCommand();
        if (ac != null && ac.equals("view_solution")) {
            ProblemNumberData pnd = (ProblemNumberData)((DefaultMutableTreeNode) _tree.getSelectionPath().getLastPathComponent()).getUserObject();
            SolutionExplorer.viewDynamicSolution(pnd.getGuid());
        }
    }

    /** View a dynamic solution.
     * 
     * @param sguid
     */
    public static void viewDynamicSolution(String sguid) {
        // The string is parsed into a ProblemID, and its GUID is placed in the pid parameter of
        // the /tutor URL.
        ProblemID guid = new ProblemID(sguid);
        String url = "/tutor?pid="+guid.getGUID();
        openWindow(url);
    }

    /**
     * Queues a command that the Echo2 web container sends to the browser, which opens url in a new
     * window with __wFeatures.
     */
    public static void openWindow(String url) {
        SolutionExplorerServlet.getApp().enqueueCommand(
                new BrowserOpenWindowCommand(url, null, __wFeatures));
    }

	@SuppressWarnings("unused")
	private WindowPane viewSolutions() {
		return new WindowPane();
	}

	private void toolbarClear() {
		// Empties the toolbar. Buttons come back only when the selection listener refills it.
		_rowToolbar.removeAll();
	}

	/** Escape a value for use inside a quoted SQL string literal. */
	private static String escapeSql(String value) {
		// Backslashes and single quotes are both doubled, e.g. a\b'c becomes a\\b''c. A null value
		// is returned unchanged.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Counts all SOLUTIONS rows for the book code, read from the first column of the first row.
	 * Any failure prints the trace and returns -1, which callers store as the book count.
	 */
	private int getBookCount(String textCode) {
		try {
			String sql = "select count(*) from SOLUTIONS where booktitle = '" + escapeSql(textCode) + "'";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);

		    return SbUtilities.getInt(rs.getRow(0).getColumnValue(0)) ;
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	private void handleNode(DefaultMutableTreeNode node) {
		handleNode(node, false);
	}
	/**
	 * Loads the node's children unless it already has some; force reloads them even then. The
	 * node's depth picks the query: the root, with path length 1, gets chapters, and a page node,
	 * with length 5, gets problem numbers. A problem leaf at depth 6 gets nothing.
	 */
	private void handleNode(DefaultMutableTreeNode node, boolean force) {
		if(force || node.getChildCount() == 0) {
			// Clearing first stops a forced reload from appending duplicates after the old
			// children.
			node.removeAllChildren();
			// now add
			TreeNode[] nodes = node.getPath();
			if(nodes.length == 0) return;
			if(nodes.length == 1)
				addChildrenChapters(node);
			else if(nodes.length == 2)
				addChildrenSections(node);
			else if(nodes.length == 3)
				addChildrenProblemSets(node);
			else if(nodes.length == 4)
				addChildrenPageNumbers(node);
			else if(nodes.length == 5)
				addChildrenProblemNumbers(node);
		}
	}
	/**
	 * Rebuilds the tree from a new root with a fresh count. Every level then reloads lazily on its
	 * next expansion.
	 */
	public void refresh() {
		book.setCount( getBookCount(book.getTextCode()) );
		DefaultMutableTreeNode root = new SNode(book.toStringWithCount(), true);
		final DefaultTreeModel tModel = new DefaultTreeModel(root);
		tModel.setAsksAllowsChildren(true);
		_tree.setModel(tModel);
		_tree.collapseAll();
		_tree.setLinesDrawn(true);		
		// The selection model, and its listener that fills the toolbar, stay; only the selection goes.
		_tree.setSelectionPath(null);
		toolbarClear();
	}

	/**
	 * Opens a DeleteSolutionWindow for the index built from the selected node. The listener passed
	 * in rebuilds the tree when that window fires it.
	 */
	private void deleteSolutions(final DefaultMutableTreeNode node, String book, String chapter,
                                 String section, String probset, int page, String probNum) {
		final SolutionIndex si = new SolutionIndex(book, chapter, section, probset, page, probNum);
		SolutionExplorerServlet.getApp().addWindow(
				new DeleteSolutionWindow(si, new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// The old model is kept only to reach the same root. The tree is detached
						// from it while nodes change.
						DefaultTreeModel tm = (DefaultTreeModel) _tree.getModel();
						_tree.setModel(null);
						// A forced reload gives the node its children as they now stand in the
						// database.
						handleNode(node, true);
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) tm.getRoot();
						// A node below the root is dropped and the root's whole subtree cleared,
						// so every level reloads as gotoIndex expands it again. Deleting at the
						// root keeps the freshly reloaded chapters.
						if (node.getParent() != null) {
							tm.removeNodeFromParent(node);
							root.removeAllChildren();
						}
						
						BookData bd = SolutionExplorer.this.book;
						// The count is queried again and shown in the root label, and then the
						// same root is wrapped in a new model.
						int b = getBookCount(si.textcode);
						bd.setCount(b);
						root.setUserObject(bd.toStringWithCount());	
						DefaultTreeModel tModel = new DefaultTreeModel(root);
						tModel.setAsksAllowsChildren(true);
						_tree.setModel(tModel);
						
						// Re-expands the tree down to the deleted index, as far as those levels
						// still exist.
						try {
							// this updates the view, but is not efficient
							gotoIndex(si); 
						} catch(Exception se) {
							SolutionExplorerServlet.getApp().showError(se, "Error deleting solutions");
						}
					}
				})
				);
	}
	
	private void viewSolutions(DefaultMutableTreeNode node, String book, String chapter,
                               String section, String probset, int page, String probNum) {
		// Passes the index to a ViewSolutionsWindow. Unlike delete, this leaves the tree as it is.
		SolutionIndex si = new SolutionIndex(book, chapter, section, probset, page, probNum);
		SolutionExplorerServlet.getApp().addWindow(
				new ViewSolutionsWindow(si));
	}
	private void addChildrenChapters(DefaultMutableTreeNode parent) {
		try {
			// Groups the book's rows by chapter, with a count for each. Ordering by the title cast
			// to UNSIGNED sorts numeric titles by value, so 2 comes before 10 instead of after it
			// as in text order.
			String sql = "select cast(chaptertitle as UNSIGNED) as sortnum, chaptertitle, count(*) as cnt from SOLUTIONS where booktitle = '" 
                               + escapeSql(book.getTextCode()) + "' group by chaptertitle"
                               + " ORDER BY sortnum";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			int t = rs.getTotalRowCount();
			for (int i = 0; i < t; i++) {
				SbRecordSetRow row = rs.getRow(i);
				row.getString("chaptertitle");
				int rc = SbUtilities.getInt(row.getColumnValue("cnt"));
				// Each chapter node may have children and carries its solution count for its
				// label.
				parent.add( new SNode( new ChapterData(book, row.getString("chaptertitle"),rc), true) );
			}
		} catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "Error loading chapters");
		}
	}
	private void addChildrenSections(DefaultMutableTreeNode parent) {
		try {
			ChapterData cd = (ChapterData) parent.getUserObject();
			cd.getBook();
			
			// Uses the same grouping and numeric ordering as for chapters, narrowed to the parent
			// chapter and grouped by section title.
			String sql = "select cast(sectiontitle as UNSIGNED) as sortnum, sectiontitle, count(*) as cnt from SOLUTIONS where booktitle = '" 
				+ escapeSql(cd.getBook().getTextCode()) + "'" + " AND chaptertitle = '" + escapeSql(cd.getChapterName()) + "'"
				+ " group by sectiontitle ORDER BY sortnum";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			int t = rs.getTotalRowCount();
			for (int i = 0; i < t; i++) {
				SbRecordSetRow row = rs.getRow(i);
				row.getString("sectiontitle");
				int rc = SbUtilities.getInt(row.getColumnValue("cnt"));
				parent.add( new SNode( new SectionData(cd, row.getString("sectiontitle"), rc), true) );
			}
		} catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "Error loading sections");
		}
	}
	private void addChildrenProblemSets(DefaultMutableTreeNode parent) {
		try {
			SectionData sd = (SectionData) parent.getUserObject();
			// Narrowed by book, chapter and section, and grouped by problem set with the same
			// numeric ordering.
			String sql = "select cast(problemset as UNSIGNED) as sortnum, problemset, count(*) as cnt from SOLUTIONS where booktitle = '" 
				+ escapeSql(sd.getChapter().getBook().getTextCode()) + "'" 
				+ " AND chaptertitle = '" + escapeSql(sd.getChapter().getChapterName()) + "'"
				+ " AND sectiontitle = '" + escapeSql(sd.getTitle()) + "'"
				+ " group by problemset ORDER BY sortnum";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			int t = rs.getTotalRowCount();
			for (int i = 0; i < t; i++) {
				SbRecordSetRow row = rs.getRow(i);
				row.getString("problemset");
				int rc = SbUtilities.getInt(row.getColumnValue("cnt"));
				parent.add( new SNode( new ProblemSetData(sd, row.getString("problemset"),rc), true) );
			}
		} catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "Error loading problem sets");
		}
	}
	private void addChildrenProblemNumbers(DefaultMutableTreeNode parent) {
		try {
			PageNumberData sd = (PageNumberData) parent.getUserObject();
			// Returns one row per solution rather than a group, with PROBLEMINDEX as its GUID. The
			// page is compared as an unquoted integer. PROBLEMNUMBER as text breaks ties where the
			// numeric cast gives equal values.
			String sql = "select cast(PROBLEMNUMBER as UNSIGNED) as sortnum, " 
				+ "PROBLEMNUMBER, PROBLEMINDEX from SOLUTIONS where booktitle = '" 
				+ escapeSql(sd.getProblemSet().getSection().getChapter().getBook().getTextCode()) + "'" 	
				+ " AND chaptertitle = '" + escapeSql(sd.getProblemSet().getSection().getChapter().getTitle()) + "'"
				+ " AND sectiontitle = '" + escapeSql(sd.getProblemSet().getSection().getTitle()) + "' "
				+ " AND problemset = '" + escapeSql(sd.getProblemSet().getTitle()) + "' "
				+ " AND pagenumber = " + sd.getPage() + ""
				+ " ORDER BY sortnum, PROBLEMNUMBER";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		    System.out.println("PROBLEMNUMBER QUERY: " + sql);
			int t = rs.getTotalRowCount();
			for (int i = 0; i < t; i++) {
				SbRecordSetRow row = rs.getRow(i);
				String pn = row.getString("problemnumber");
				String guid = row.getString("problemindex");
				// Problem numbers are created with hasKids false, so with asksAllowsChildren they
				// show as leaves that cannot expand.
				parent.add( new SNode( new ProblemNumberData(sd, pn, guid, sd.getPage()), false) );
			}
			sd.setCount(rs.getTotalRowCount());  // each child is a problem
		} catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "Error loading problem numbers");
		}
	}
	
	private void addChildrenPageNumbers(DefaultMutableTreeNode parent) {
		try {
			ProblemSetData sd = (ProblemSetData) parent.getUserObject();
			// Groups by the page column and sorts on it directly, with no cast, giving the number
			// of solutions on each page.
			String sql = "select pagenumber, count(*) as cnt from SOLUTIONS where booktitle = '" 
				+ escapeSql(sd.getSection().getChapter().getBook().getTextCode()) + "'" 	
				+ " AND chaptertitle = '" + escapeSql(sd.getSection().getChapter().getChapterName()) + "' "
				+ " AND sectiontitle = '" + escapeSql(sd.getSection().getTitle()) + "' "
				+ " AND problemset = '" + escapeSql(sd.getTitle()) + "' "
				+ " GROUP BY PAGENUMBER ORDER BY PAGENUMBER";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			int t = rs.getTotalRowCount();
			
			for (int i = 0; i < t; i++) {
				SbRecordSetRow row = rs.getRow(i);
				row.getString("pagenumber");
				int rc = SbUtilities.getInt(row.getColumnValue("cnt"));
				// The page is read as an int. gotoIndex_Aux later matches it against the index's
				// page number with ==.
				int pn = SbUtilities.getInt(row.getColumnValue("pagenumber"));
				parent.add( new SNode( new PageNumberData(sd, pn, rc), true) );
			}
		} catch(Exception e) {
			e.printStackTrace();
			SolutionExplorerServlet.getApp().showError(e, "Error loading page numbers");
		}
	}
	/** Sub class to allow getting a total of child count.
	 *  
	 *  If no children have been added to the root node, the chapters
	 *  are loaded from the database first.
	 *
	 */
	@SuppressWarnings("serial")
	public class SNode extends DefaultMutableTreeNode {
		public SNode(Object userData, boolean hasKids) {
			super(userData, hasKids);
		}
		/**
		 * Returns the loaded child count. Only the root, when it has no children, loads its
		 * chapters first. Deeper nodes report 0 until their children are loaded elsewhere, for
		 * example by handleNode when they expand.
		 */
		public int getDbChildCount() {
			int count = super.getChildCount();
			if (count > 0)
				return count;

			if (getParent() == null) {
				// top level - let's get the chapters into cache
				addChildrenChapters(this);
			}
			count = super.getChildCount();
			return count;
		}
	}
	/** Navigate to the index, logging any error.
	 * 
	 * @param si
	 */
    public void gotoIndex(SolutionIndex si) {
        try {
            gotoIndex_Aux(si);
        } catch (Exception e) {
        	Logger logger = LoggerFactory.getLogger(this.getClass());
            logger.info("Error with gotoIndex", e);
        }
    }
    /** Given a Solution Index, navigate to that part of the tree.
	 * 
	 * @param si
	 * @throws Exception
	 */
	public void gotoIndex_Aux(SolutionIndex si) throws Exception {
		// Walks down from the root one level at a time, matching chapter name, section title,
		// problem set, page and problem number in turn. Each match is expanded and becomes snode.
		// The walk stops at an empty or missing index field, or at a level with no match. With no
		// chapter in the index nothing happens.
		DefaultTreeModel tm = (DefaultTreeModel) _tree.getModel();

		SNode snode = (SNode) tm.getRoot();
		// we need to loop through selecting the correct one to expand to
		if (si.chapter != null && si.chapter.length() > 0) {
			SNode node = null;
			SNode tn = (SNode) tm.getRoot();
			// getDbChildCount loads the chapters when the root was cleared, so this loop sees
			// them.
			for (int i = 0, t = tn.getDbChildCount(); i < t; i++) {
				node = (SNode) tn.getChildAt(i);
				ChapterData cd = (ChapterData) node.getUserObject();
				if (cd.chapterName.equals(si.chapter)) {
					snode = node;
					TreePath tp = new TreePath(node.getPath());
					_tree.expandPath(tp);
					int row = _tree.getRowForPath(tp);

					node.getPath();
					_tree.expandPath(tp);

					if (si.section.length() > 0) {
						for (int ii = 0, tt = snode.getDbChildCount(); ii < tt; ii++) {
							node = (SNode) snode.getChildAt(ii);
							SectionData sd = (SectionData) node.getUserObject();
							if (sd.title.equals(si.section)) {
								snode = node;
								TreePath t1 = new TreePath(node.getPath());
								_tree.expandPath(t1);
								row = _tree.getRowForPath(t1);

								if (si.probset != null) {
									for (int iii = 0, ttt = snode.getDbChildCount(); iii < ttt; iii++) {
										node = (SNode) snode.getChildAt(iii);
										ProblemSetData pd = (ProblemSetData) node
												.getUserObject();
										// deal with spaces and case
										String ps1 = BelroRiaUtilities.makeGUID(
												si.probset).toLowerCase();
										String ps2 = BelroRiaUtilities.makeGUID(
												pd.title).toLowerCase();
										// Both names pass through makeGUID and are lower-cased, so
										// problem sets that differ only in case, or only in what
										// makeGUID changes, still match.
										if (ps1.equals(ps2)) {
											snode = node;
											_tree.expandPath(new TreePath(snode
													.getPath()));
											// A page number of 0 or less means the index stops at
											// the problem set.
											if (si.pagenumber > 0) {
												for (int iiii = 0, tttt = snode
														.getDbChildCount(); iiii < tttt; iiii++) {
													node = (SNode) snode
															.getChildAt(iiii);
													PageNumberData pn = (PageNumberData) node
															.getUserObject();
													// Pages compare as ints, so the index's page must
													// equal the stored value exactly.
													if (pn.page == si.pagenumber) {
														snode = node;
														if (si.probnum != null) {
															_tree
																	.expandPath(new TreePath(snode
																			.getPath()));
															for (int iiiii = 0, ttttt = snode
																	.getDbChildCount(); iiiii < ttttt; iiiii++) {
																node = (SNode) snode
																		.getChildAt(iiiii);
																ProblemNumberData pnd = (ProblemNumberData) node
																		.getUserObject();
																if (pnd.title
																		.equals(si.probnum)) {
																	snode = node;
																	_tree
																			.expandPath(new TreePath(
																					snode
																							.getPath()));
																	break;
																}
															}
														}
														break; // break on
																// si.pagenumber
													}
												}
											}
											break; // break on si.probset
										}
									}
								}
								break; // break on si.section
							}
						}
					}
					break; // break chapter
				}
			}
			// The deepest matched node is expanded once more. The selection is then cleared along
			// with the toolbar, so no buttons show until the user selects a node again.
			if (snode != null) {
				TreePath treePath = new TreePath(snode.getPath());
				_tree.expandPath(treePath);
				_tree.setSelectionPath(null);
				toolbarClear();
			}
		}
	}

}
