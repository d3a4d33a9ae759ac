/*
 * Drives the Echo2 Solution Explorer inside the test JVM. Each test inserts a fresh book with nine
 * solutions, then starts the application with a proxied container context that supplies cookies
 * and a goto parameter. Buttons and tree nodes are pressed by calling doAction. Helpers walk the
 * component tree for labels and buttons and read the texts of tree rows. Where a press would send
 * the browser is read from the last command queued on the server update manager. After each test
 * the active application is cleared and the book's rows are deleted; the last test checks
 * SolutionIndex's WHERE clause and string form directly.
 */
package belroria.echo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.TestSettings;

import echopointng.ExternalEventMonitor;
import echopointng.Tree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Command;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.button.AbstractButton;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Solution Explorer driven without a browser: the application is started as the Echo2
 * container would start it, and its buttons, menu items and tree nodes are pressed in code.
 */
public class SolutionExplorerTest {

    /** chapter, section, problem set, problem number, page */
    private static final String[][] ROWS = {
        { "1", "1", "A", "1", "12" }, { "1", "1", "A", "2", "12" }, { "1", "1", "A", "10", "12" },
        { "1", "1", "A", "3a", "13" }, { "1", "1", "B", "1", "12" }, { "1", "2", "A", "1", "15" },
        { "2", "1", "A", "1", "20" }, { "10", "1", "Review", "5", "0" }, { "10", "1", "Review", "6", "0" } };

    /**
     * Two tests in the same clock value still get distinct codes, such as EchoT482113x1 and
     * EchoT482113x2.
     */
    private static int __count;

    /** A book of this test, with capitals in its code. */
    private String book;

    /**
     * Set by start, and read by openBook, commands and the tests.
     */
    private SolutionExplorerApplication app;

    @BeforeClass
    public static void settings() throws Exception {
        TestSettings.home();
    }

    @Before
    public void createBook() throws Exception {
        book = "EchoT" + (System.currentTimeMillis() % 1000000) + "x" + (++__count);
        try (Connection conn = connection()) {
            PreparedStatement ps = conn.prepareStatement(
                    "insert into BOOKINFO (TEXTCODE, TEXTNAME, AUTHOR, PUBLISHER, PUBDATE) values (?, 'Echo Test', 'An Author', 'A Press', '2005')");
            ps.setString(1, book);
            ps.executeUpdate();
            // Nine rows: chapter 1 holds six (five in section 1 and one in section 2), chapter 2
            // holds one and chapter 10 holds two, which gives the counts the tree tests expect.
            for (String[] r : ROWS)
                insertSolution(conn, r);
        }
    }

    @After
    public void dropBook() throws Exception {
        // Clearing the active instance stops the next test from finding this test's application.
        ApplicationInstance.setActive(null);
        try (Connection conn = connection()) {
            for (String sql : new String[] { "delete from SOLUTIONS where BOOKTITLE = ?", "delete from BOOKINFO where TEXTCODE = ?" }) {
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, book);
                ps.executeUpdate();
            }
        }
    }

    private static Connection connection() throws Exception {
        return BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
    }

    private void insertSolution(Connection conn, String[] r) throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into SOLUTIONS (PROBLEMINDEX, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PROBLEMNUMBER, PAGENUMBER) values (?, ?, ?, ?, ?, ?, ?)");
        ps.setString(1, guid(r));
        ps.setString(2, book);
        for (int i = 0; i < 4; i++)
            ps.setString(3 + i, r[i]);
        ps.setInt(7, Integer.parseInt(r[4]));
        ps.executeUpdate();
    }

    private String guid(String[] r) {
        // For {1,1,A,3a,13} this gives book_1_1_A_3a_13, the same form the tutor link carries.
        return book + "_" + r[0] + "_" + r[1] + "_" + r[2] + "_" + r[3] + "_" + r[4];
    }

    private List<String> remainingGuids() throws Exception {
        List<String> guids = new ArrayList<String>();
        try (Connection conn = connection()) {
            PreparedStatement ps = conn.prepareStatement("select PROBLEMINDEX from SOLUTIONS where BOOKTITLE = ? order by PROBLEMINDEX");
            ps.setString(1, book);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                guids.add(rs.getString(1));
        }
        return guids;
    }

    // ---- driving the application

    /** Starts the application as a new session would, with the admin cookie (or none) and an initial goto. */
    private SolutionExplorerApplication start(String adminCookie, String gotoGuid) {
        // A null cookie value gives no cookies at all; the first test relies on this to see the
        // login pane.
        final Cookie[] cookies = adminCookie == null ? new Cookie[0] : new Cookie[] { new Cookie("belroria_admin", adminCookie) };
        final Map<String, String[]> params = new HashMap<String, String[]>();
        if (gotoGuid != null)
            params.put("goto", new String[] { gotoGuid });
        app = new SolutionExplorerApplication();
        // The proxy answers only getCookies and getInitialRequestParameterMap; every other
        // ContainerContext method returns null.
        app.setContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME, TestSettings.proxy(ContainerContext.class,
                (p, m, a) -> m.getName().equals("getCookies") ? cookies
                        : m.getName().equals("getInitialRequestParameterMap") ? params : null));
        // Activated before doInit, so that code run during init which calls
        // ApplicationInstance.getActive finds this application.
        ApplicationInstance.setActive(app);
        app.doInit();
        return app;
    }

    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first with the parent before its children, so results come in component order.
        if (type.isInstance(root))
            found.add(type.cast(root));
        for (Component c : root.getComponents())
            found.addAll(find(c, type));
        return found;
    }

    /** The last visible button (the newest window's) with the text, as the container would render it. */
    private static AbstractButton button(Component root, String text) {
        // Validation runs first, so pending layout exists before the search.
        ApplicationInstance.getActive().doValidation();
        AbstractButton last = null;
        for (AbstractButton b : find(root, AbstractButton.class))
            if (text.equals(b.getText()) && b.isVisible() && isShown(b))
                last = b;
        assertNotNull("no button " + text, last);
        return last;
    }

    private static boolean isShown(Component c) {
        // A component counts as shown only when it and each of its ancestors are visible.
        for (; c != null; c = c.getParent())
            if (!c.isVisible())
                return false;
        return true;
    }

    private static List<String> texts(Component root) {
        List<String> texts = new ArrayList<String>();
        for (Label l : find(root, Label.class))
            texts.add(l.getText());
        for (AbstractButton b : find(root, AbstractButton.class))
            texts.add(b.getText());
        return texts;
    }

    private SolutionExplorer openBook() {
        // Selects the entry whose BookData has this test's code; with no match nothing is
        // selected.
        for (int i = 0; i < app._lModel.size(); i++)
            if (((BookData) app._lModel.get(i)).getTextCode().equals(book))
                app._selectField.setSelectedIndex(i);
        button(app.getDefaultWindow(), "Open").doAction();
        // The explorer just opened is the last one in _listSE.
        return app._listSE.get(app._listSE.size() - 1);
    }

    /** The text of each node that shows, top to bottom. */
    private static List<String> nodes(Tree tree) {
        // Validating first builds the rows of expanded nodes; the last cell of each row is the
        // node's text button.
        tree.validate();
        List<String> nodes = new ArrayList<String>();
        for (Component row : tree.getComponents()) {
            Component[] cells = row.getComponents();
            nodes.add(((AbstractButton) cells[cells.length - 1]).getText());
        }
        return nodes;
    }

    private static Row row(Tree tree, String node) {
        tree.validate();
        for (Component row : tree.getComponents()) {
            Component[] cells = row.getComponents();
            if (node.equals(((AbstractButton) cells[cells.length - 1]).getText()))
                return (Row) row;
        }
        throw new AssertionError("no node " + node + " in " + nodes(tree));
    }

    /** Presses the +/- of the node. */
    private static void toggle(Tree tree, String node) {
        // The cell before the text button is the expand/collapse control.
        Component[] cells = row(tree, node).getComponents();
        ((AbstractButton) cells[cells.length - 2]).doAction();
    }

    /** Clicks the node's text, which selects it. */
    private static void select(Tree tree, String node) {
        // Pressing the text button selects the node, which fills the explorer's toolbar.
        Component[] cells = row(tree, node).getComponents();
        ((AbstractButton) cells[cells.length - 1]).doAction();
    }

    private static List<String> toolbar(SolutionExplorer se) {
        List<String> texts = new ArrayList<String>();
        for (Component c : se._rowToolbar.getComponents())
            texts.add(((AbstractButton) c).getText());
        return texts;
    }

    private List<Command> commands() {
        List<Command> commands = new ArrayList<Command>();
        // Redirects and new windows queue here as commands instead of reaching a browser.
        Collections.addAll(commands, app.getUpdateManager().getServerUpdateManager().getCommands());
        return commands;
    }

    private String lastCommandUri() {
        List<Command> commands = commands();
        Command c = commands.get(commands.size() - 1);
        // Only open-window and redirect commands are expected last; any other kind fails the cast.
        return c instanceof BrowserOpenWindowCommand ? ((BrowserOpenWindowCommand) c).getUri()
                : ((BrowserRedirectCommand) c).getUri();
    }

    private String bookNode(int count) {
        // For example, bookNode(9) is the code, then (Echo Test), two spaces and [9]: the root's
        // label with its solution count.
        return book + " (Echo Test)  [" + count + "]";
    }

    // ---- the jobs

    @Test
    public void withoutTheAdminCookieOnlyTheLoginPaneShowsAndTryAgainLogsOut() {
        // Without the cookie the login pane shows and there is no book select field.
        start(null, null);
        assertTrue(texts(app.getDefaultWindow()).contains("You must be logged in as a Belroria Administrator"));
        assertTrue(find(app.getDefaultWindow(), nextapp.echo2.app.SelectField.class).isEmpty());
        // Try Again and Logout both redirect to /solutionexplorer_logout.
        button(app.getDefaultWindow(), "Try Again").doAction();
        assertEquals("/solutionexplorer_logout", lastCommandUri());

        start("admin", null);
        List<String> books = new ArrayList<String>();
        for (int i = 0; i < app._lModel.size(); i++)
            books.add(app._lModel.get(i).toString());
        assertTrue(books.contains(book + " (Echo Test)"));
        assertFalse(texts(app.getDefaultWindow()).contains("You must be logged in as a Belroria Administrator"));
        button(app.getDefaultWindow(), "Logout").doAction();
        assertEquals("/solutionexplorer_logout", lastCommandUri());
    }

    @Test
    public void aBookOpensAsALazyTreeDownToItsProblemsWhichOpenInTheTutor() {
        start("admin", null);
        SolutionExplorer se = openBook();
        assertTrue(texts(se).contains("Publish date: 2005"));
        Tree tree = se._tree;
        // At first only the root shows, and children load when a node is toggled.
        assertEquals(Collections.singletonList(bookNode(9)), nodes(tree));

        toggle(tree, bookNode(9));
        // Chapters sort by number, so 10 comes after 2.
        assertEquals(java.util.Arrays.asList(bookNode(9), "Chapter: 1 [6]", "Chapter: 2 [1]", "Chapter: 10 [2]"), nodes(tree));
        toggle(tree, "Chapter: 1 [6]");
        toggle(tree, "Section: 1 [5]");
        assertTrue(nodes(tree).contains("Problem Set: B [1]"));
        toggle(tree, "Problem Set: A [4]");
        // Problems on page 12 also sort by number (1, 2, 10), and Page: 13 follows as the next
        // sibling.
        toggle(tree, "Page: 12 [3]");
        List<String> shown = nodes(tree);
        assertEquals(java.util.Arrays.asList("Problem Number: 1 ( page: 12)", "Problem Number: 2 ( page: 12)",
                "Problem Number: 10 ( page: 12)", "Page: 13 [1]"), shown.subList(shown.indexOf("Page: 12 [3]") + 1, shown.indexOf("Page: 12 [3]") + 5));

        // Selecting a branch offers Delete and View; selecting a problem offers Delete and View
        // Solution, which opens the tutor with its GUID.
        select(tree, "Problem Set: A [4]");
        assertEquals(java.util.Arrays.asList("Delete", "View"), toolbar(se));
        select(tree, "Problem Number: 10 ( page: 12)");
        assertEquals(java.util.Arrays.asList("Delete", "View Solution"), toolbar(se));
        button(se, "View Solution").doAction();
        assertEquals("/tutor?pid=" + book + "_1_1_A_10_12", lastCommandUri());

        // Toggling chapter 1 again collapses it back to the root and its three chapters.
        toggle(tree, "Chapter: 1 [6]");
        assertEquals(java.util.Arrays.asList(bookNode(9), "Chapter: 1 [6]", "Chapter: 2 [1]", "Chapter: 10 [2]"), nodes(tree));
    }

    @Test
    public void theTreeCountsTheSolutionsOfEachLevel() {
        start("admin", null);
        Tree tree = openBook()._tree;
        toggle(tree, bookNode(9));
        toggle(tree, "Chapter: 1 [6]");
        toggle(tree, "Section: 1 [5]");
        toggle(tree, "Problem Set: A [4]");
        toggle(tree, "Chapter: 10 [2]");
        toggle(tree, "Section: 1 [2]");
        toggle(tree, "Problem Set: Review [2]");
        List<String> shown = nodes(tree);
        // Each bracketed count is the number of solutions under the node; Page: 0 holds the two
        // review problems.
        for (String node : new String[] { "Section: 2 [1]", "Problem Set: B [1]", "Page: 12 [3]", "Page: 13 [1]", "Page: 0 [2]" })
            assertTrue(node + " in " + shown, shown.contains(node));
    }

    @Test
    public void gotoOpensTheBookExpandedToTheProblemFromTheFieldTheUrlOrAnExternalEvent() {
        start("admin", book + "_1_1_A_3a_13");
        Tree fromUrl = app._listSE.get(0)._tree;
        // The goto parameter opens the first explorer already expanded down to problem 3a.
        assertTrue(nodes(fromUrl).contains("Problem Number: 3a ( page: 13)"));

        TextField field = find(app.getDefaultWindow(), TextField.class).get(0);
        // A GUID typed in the Goto field opens a second explorer expanded along that path only, so
        // the Review set shows and set A does not.
        field.setText(book + "_10_1_Review_6_0");
        button(app.getDefaultWindow(), "Goto").doAction();
        Tree typed = app._listSE.get(1)._tree;
        List<String> shown = nodes(typed);
        assertTrue(shown.toString(), shown.contains("Problem Set: Review [2]"));
        assertFalse(shown.contains("Problem Set: A [4]"));

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("goto", new String[] { book + "_2_1_A_1_20" });
        // An external event that carries the same goto key opens a third explorer.
        find(app.getDefaultWindow(), ExternalEventMonitor.class).get(0).fireExternalEvent(params);
        assertEquals(3, app._listSE.size());
        assertTrue(nodes(app._listSE.get(2)._tree).contains("Problem Number: 1 ( page: 20)"));
    }

    @Test
    public void openWithNoBookSelectedOpensNothing() {
        start("admin", null);
        button(app.getDefaultWindow(), "Open").doAction();
        assertTrue(app._listSE.isEmpty());
    }

    @Test
    public void gotoAnUnknownBookShowsTheErrorWindow() {
        start("admin", null);
        // The part before the first underscore names no book.
        find(app.getDefaultWindow(), TextField.class).get(0).setText("nosuchbook" + book + "_1_1");
        button(app.getDefaultWindow(), "Goto").doAction();
        ErrorWindow ew = app._errorWindow;
        // The error window names the missing code and the exception class, and it is modal.
        assertTrue(texts(ew).toString(), texts(ew).contains("No such book 'nosuchbook" + book + "' (java.lang.Exception)"));
        assertTrue(ew.isModal());
        // Close hides the window, and no explorer has opened.
        button(ew, "Close").doAction();
        assertFalse(ew.isVisible());
        assertTrue(app._listSE.isEmpty());
    }

    @Test
    public void viewShowsTheBranchAsATableThatSortsAndDeletesOneRow() throws Exception {
        start("admin", null);
        SolutionExplorer se = openBook();
        toggle(se._tree, bookNode(9));
        toggle(se._tree, "Chapter: 1 [6]");
        toggle(se._tree, "Section: 1 [5]");
        select(se._tree, "Problem Set: A [4]");
        // View on set A opens a table window whose title is the branch's SolutionIndex string,
        // with the missing problem number shown as null and the page as 0.
        button(se, "View").doAction();
        ViewSolutionsWindow vw = find(app.getDefaultWindow(), ViewSolutionsWindow.class).get(0);
        Table table = vw._table;
        assertEquals("Viewing 4 solutions: " + book + "_1_1_A_null_0", vw.getTitle());
        // Column 5 is the problem number, in the order 1, 2, 3a, 10.
        assertEquals(java.util.Arrays.asList("1", "2", "3a", "10"), column(table, 5));

        // The first press on PROBLEMNUMBER keeps ascending order and adds ▲ to the header;
        // pressing that header reverses the order.
        button(vw, "PROBLEMNUMBER").doAction();
        assertEquals(java.util.Arrays.asList("1", "2", "3a", "10"), column(table, 5));
        button(vw, "PROBLEMNUMBER \u25b2").doAction();
        assertEquals(java.util.Arrays.asList("10", "3a", "2", "1"), column(table, 5));
        // Sorting by PAGENUMBER moves 3a (page 13) last, while 1, 2 and 10 share page 12.
        button(vw, "PAGENUMBER").doAction();
        assertEquals(java.util.Arrays.asList("1", "2", "10", "3a"), column(table, 5));

        // After the page sort, row 2 is problem 10, so View Solution opens its GUID.
        table.getSelectionModel().setSelectedIndex(2, true);
        button(vw, "View Solution").doAction();
        assertEquals("/tutor?pid=" + book + "_1_1_A_10_12", lastCommandUri());

        // Delete covers the one selected row; confirming removes only problem 10, and the table
        // and title drop to three.
        button(vw, "Delete").doAction();
        DeleteSolutionWindow dw = find(app.getDefaultWindow(), DeleteSolutionWindow.class).get(0);
        assertTrue(texts(dw).contains("Will Delete == 1"));
        button(dw, "Delete").doAction();
        assertFalse(remainingGuids().contains(book + "_1_1_A_10_12"));
        assertTrue(remainingGuids().contains(book + "_1_1_B_1_12"));
        assertEquals(java.util.Arrays.asList("1", "2", "3a"), column(table, 5));
        assertEquals("Viewing 3 solutions: " + book + "_1_1_A_null_0", vw.getTitle());
    }

    private static List<String> column(Table table, int column) {
        List<String> values = new ArrayList<String>();
        // getValueAt takes the column first, then the row.
        for (int row = 0; row < table.getModel().getRowCount(); row++)
            values.add(String.valueOf(table.getModel().getValueAt(column, row)));
        return values;
    }

    @Test
    public void deleteShowsTheCountDeletesTheBranchAndRebuildsTheTree() throws Exception {
        try (Connection conn = connection()) {
            // a numbered problem set sorts after A, so the rebuild does not stop at the last one
            insertSolution(conn, new String[] { "1", "1", "9", "1", "14" });
        }
        start("admin", null);
        SolutionExplorer se = openBook();
        toggle(se._tree, bookNode(10));
        toggle(se._tree, "Chapter: 1 [7]");
        toggle(se._tree, "Section: 1 [6]");
        toggle(se._tree, "Problem Set: A [4]");
        // Selecting Page 12 marks its three problems for deletion.
        select(se._tree, "Page: 12 [3]");
        button(se, "Delete").doAction();
        DeleteSolutionWindow dw = find(app.getDefaultWindow(), DeleteSolutionWindow.class).get(0);
        assertTrue(texts(dw).contains("Will Delete == 3"));
        button(dw, "Delete").doAction();

        // Ten rows minus three leaves seven; B 1 on page 12 survives because it is in another set.
        List<String> left = remainingGuids();
        assertEquals(7, left.size());
        assertTrue(left.contains(book + "_1_1_B_1_12"));
        assertFalse(dw.isVisible());
        // The tree is rebuilt with new counts and no selection, so the toolbar is empty.
        List<String> shown = nodes(se._tree);
        assertEquals(bookNode(7), shown.get(0));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Chapter: 1 [4]", "Problem Set: A [1]", "Page: 13 [1]")));
        assertFalse(shown.contains("Page: 12 [3]"));
        assertEquals(Collections.emptyList(), toolbar(se));
    }

    @Test
    public void refreshReloadsTheTreeAndSelectingStillShowsTheButtons() throws Exception {
        start("admin", null);
        SolutionExplorer se = openBook();
        toggle(se._tree, bookNode(9));
        select(se._tree, "Chapter: 2 [1]");
        try (Connection conn = connection()) {
            // The row added after opening shows only after Refresh, which reloads the tree
            // collapsed with the new count of 10 and clears the selection.
            insertSolution(conn, new String[] { "2", "1", "A", "2", "20" });
        }
        button(app.getDefaultWindow(), "Refresh").doAction();
        assertEquals(Collections.singletonList(bookNode(10)), nodes(se._tree));
        assertEquals(Collections.emptyList(), toolbar(se));
        toggle(se._tree, bookNode(10));
        select(se._tree, "Chapter: 2 [2]");
        assertEquals(java.util.Arrays.asList("Delete", "View"), toolbar(se));
    }

    // ---- the rules

    @Test
    public void theWhereNarrowsLevelByLevel() {
        // getWhere adds one condition for each level, from the book down.
        assertEquals(" where booktitle = 'b'", SolutionIndex.getWhere(new SolutionIndex("b", null, null, null, 0, null)));
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c'",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", null, null, 0, null)));
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c' AND sectiontitle = 's'",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", "s", null, 0, null)));
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c' AND sectiontitle = 's' AND problemset = 'p'",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", "s", "p", 0, null)));
        // pagenumber is compared unquoted, as a number.
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c' AND sectiontitle = 's' AND problemset = 'p' AND pagenumber = 7",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", "s", "p", 7, null)));
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c' AND sectiontitle = 's' AND problemset = 'p' AND pagenumber = 7 AND problemnumber = '3a'",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", "s", "p", 7, "3a")));
        // a solution without a page is still one problem
        assertEquals(" where booktitle = 'b' AND chaptertitle = 'c' AND sectiontitle = 's' AND problemset = 'p' AND problemnumber = '5'",
                SolutionIndex.getWhere(new SolutionIndex("b", "c", "s", "p", 0, "5")));
        // a level below a missing one is ignored, and quotes and backslashes stay inside the literal
        assertEquals(" where booktitle = 'b''s\\\\'", SolutionIndex.getWhere(new SolutionIndex("b's\\", null, "s", "p", 7, "1")));
        // toString joins the six fields with underscores and writes null and 0 for the missing
        // ones.
        assertEquals(book + "_1_1_A_null_0", new SolutionIndex(book, "1", "1", "A", 0, null).toString());
    }
}
