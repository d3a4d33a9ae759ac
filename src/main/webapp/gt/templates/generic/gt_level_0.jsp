<%-- The lesson page of a chapter of a generic textbook (?book=<textcode>&chapter=<n>): saved by BookWriter as chapter_<n>_lesson.html. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.generic.*" %>
<%
    Book book = GTBookManager.getBook(request.getParameter("book"));
    Chapter chap = book.getChapter(Integer.parseInt(request.getParameter("chapter").trim()));
    Section[] sections = chap == null ? new Section[0] : chap.getSections();
%>
<html>
<head>
<title><%= book.getTitle() %><% if (chap != null) { %>: Chapter <%= chap.getChapterNumber() %><% } %></title>
</head>
<body>
<p><a href="index.html"><%= book.getTitle() %></a></p>
<% if (chap == null) { %>
<p>No such chapter.</p>
<% } else { %>
<h1>Chapter <%= chap.getChapterNumber() %>: <%= chap.getTitle() %></h1>
<div class="lesson"><%= chap.getLesson() == null ? "" : chap.getLesson().getText() %></div>
<ul>
<% for (int s = 0; s < sections.length; s++) { %>
  <li><a href="section_<%= chap.getChapterNumber() %>_<%= sections[s].getSectionNumber() %>.html"><%= sections[s].getSectionNumber() %>. <%= sections[s].getTitle() %></a></li>
<% } %>
</ul>
<% } %>
</body>
</html>
