<%-- One practice test (?book=<textcode>&set=<problem set>): its problems, each with its solution.
     testset.TestSet saves it as a static page after an upload of a 'testset' book. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,belroria.BelroRiaProperties,belroria.SolutionManager,belroria.StepUnit,belroria.solution.Solution" %>
<%
    String book = request.getParameter("book");
    String set = request.getParameter("set");
%>
<html>
<head><title><%= book %>: <%= set %></title></head>
<body>
<h1><%= book %>: <%= set %></h1>
<%
    Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
    try {
        PreparedStatement ps = conn.prepareStatement("select PROBLEMINDEX from SOLUTIONS "
                + "where BOOKTITLE = ? and PROBLEMSET = ? and ACTIVE = 1 order by LOADORDER, PROBLEMNUMBER");
        ps.setString(1, book);
        ps.setString(2, set);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Solution solution = SolutionManager.getSolution(rs.getString(1));
            StepUnit[] units = solution.getStepUnits();
%>
<div class="problem" id="<%= solution.getGUID() %>">
<h2><%= solution.getLabel() %></h2>
<div class="statement"><%= solution.getStatement() %></div>
<% for (int i = 0; i < units.length; i++) { %>
<div class="<%= units[i].getType() %>"><%= units[i].getHTML() %></div>
<% } %>
</div>
<%
        }
    } finally {
        conn.close();
    }
%>
</body>
</html>
