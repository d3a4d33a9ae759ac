<%-- The problems of one page of a book (?booktitle=<textcode>:<page>), each linked to its solution:
     the page the load tester (BelroRiaServerTester) requests for every page of every book. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,belroria.BelroRiaProperties" %>
<%
    String param = request.getParameter("booktitle");
    int colon = param == null ? -1 : param.lastIndexOf(':');
    String book = colon < 0 ? param : param.substring(0, colon);
    int pageNumber = colon < 0 ? 0 : Integer.parseInt(param.substring(colon + 1));
%>
<html>
<head><title><%= book %>: page <%= pageNumber %></title></head>
<body>
<h1><%= book %>: page <%= pageNumber %></h1>
<ul>
<%
    Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
    try {
        PreparedStatement ps = conn.prepareStatement("select PROBLEMINDEX, PROBLEMSET, PROBLEMNUMBER from SOLUTIONS "
                + "where BOOKTITLE = ? and PAGENUMBER = ? and ACTIVE = 1 order by PROBLEMSET, LOADORDER");
        ps.setString(1, book);
        ps.setInt(2, pageNumber);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
%><li><a href="/tutor2/tutor.jsp?index=<%= rs.getString(1) %>"><%= rs.getString(2) %> <%= rs.getString(3) %></a></li>
<%
        }
    } finally {
        conn.close();
    }
%>
</ul>
</body>
</html>
