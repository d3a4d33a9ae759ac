<%@ page session="false" contentType="text/html; charset=UTF-8" %><%--
  /display_chart (web.xml): the view servlet.ChartServlet forwards to. Request attribute "file": the
  web path of the monthly bar chart PNG (chart.UsageReport.generateBarChart_Monthly); its image map
  (<name>_map.txt) lies beside it.
--%><%
    String file = (String) request.getAttribute("file");
%><html>
<head><title>Usage Chart</title></head>
<body>
<% if (file == null) { %>
<p>No chart.</p>
<% } else {
       String name = file.substring(file.lastIndexOf('/') + 1);
       String map = file.substring(0, file.length() - ".png".length()) + "_map.txt"; %>
<jsp:include page="<%= map %>"/>
<img src="<%= request.getContextPath() + file %>" usemap="#<%= name %>" alt="Usage chart" border="0"/>
<% } %>
</body>
</html>
