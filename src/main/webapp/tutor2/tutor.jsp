<%-- A solution as one plain page (?index=<GUID>; userkey= is not used here): the page the load tester
     fetches and BelroRiaSolutionStaticBuilder saves as the solution's index.html, beside its images. --%>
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
<% if (solution.getStatementFigure().length() > 0) { %><img class="figure" src="<%= solution.getStatementFigure() %>"/><% } %>
<div class="statement"><%= solution.getStatement() %></div>
<% for (int i = 0; i < units.length; i++) { %>
<div class="<%= units[i].getType() %>"><% if (units[i].getFigure().length() > 0) { %><img class="figure" src="<%= units[i].getFigure() %>"/><% } %><%= units[i].getHTML() %></div>
<% } %>
</body>
</html>
