<%-- A solution as one plain page (?index=<GUID>): Packager saves it as the solution's index.html (its basedir= parameter is not used here); the images are copied beside it. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.SolutionManager,belroria.StepUnit,belroria.solution.Solution" %>
<%
    Solution solution = SolutionManager.getSolution(request.getParameter("index"));
    StepUnit[] units = solution.getStepUnits();
%>
<html>
<head>
<title><%= solution.getLabel() %></title>
</head>
<body>
<h1><%= solution.getLabel() %></h1>
<div class="statement"><%= solution.getStatement() %></div>
<% for (int i = 0; i < units.length; i++) { %>
<div class="<%= units[i].getType() %>"><%= units[i].getHTML() %></div>
<% } %>
</body>
</html>
