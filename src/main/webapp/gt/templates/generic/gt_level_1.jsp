<%-- The problems of one section of a generic textbook (?name=&book=<textcode>&chapter=<n>&section=<m>&title=): saved by BookWriter as section_<n>_<m>.html. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.generic.*" %>
<%
    Book book = GTBookManager.getBook(request.getParameter("book"));
    String title = request.getParameter("title");
    if (title == null) title = book.getTitle();
    Chapter chap = book.getChapter(Integer.parseInt(request.getParameter("chapter").trim()));
    Section section = chap == null ? null : chap.getSection(Integer.parseInt(request.getParameter("section").trim()));
%>
<html>
<head>
<title><%= title %><% if (section != null) { %>: <%= section.getTitle() %><% } %></title>
</head>
<body>
<p><a href="index.html"><%= title %></a><% if (chap != null) { %> &gt; Chapter <%= chap.getChapterNumber() %>: <%= chap.getTitle() %><% } %></p>
<% if (section == null) { %>
<p>No such section.</p>
<% } else {
       ProblemSet[] sets = section.getProblemSets(); %>
<h1><%= chap.getChapterNumber() %>.<%= section.getSectionNumber() %> <%= section.getTitle() %></h1>
<% for (int ps = 0; ps < sets.length; ps++) {
       Problem[] problems = sets[ps].getSolutions(); %>
<h2><%= sets[ps].getTitle() %></h2>
<ol class="problems">
<% for (int p = 0; p < problems.length; p++) {
       Problem prob = problems[p]; %>
  <li value="<%= prob.getProblemNumber() %>" id="<%= prob.getProblemID().getGUID() %>">
    <div class="statement"><%= prob.getProblemStatementCleansed() %></div>
<% if (prob.getStatementFigure().length() > 0) { %>
    <img src="<%= prob.getStatementFigure() %>" alt=""/>
<% } %>
    <a href="<%= prob.getProblemURL() %>">Solution</a>
  </li>
<% } %>
</ol>
<% } %>
<% } %>
</body>
</html>
