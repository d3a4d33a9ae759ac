<%@ page contentType="text/html; charset=UTF-8" %><%--
  The page of one subject (?subject=; VideoStaticWriter saves it as <subject>/index.html): its
  sections, each with its groups.
--%><%@ include file="video_escape.jspf" %><%@ include file="video_toc.jspf" %><%
    String subject = request.getParameter("subject");
%><html>
<head>
<title>Math Videos: <%= h(subject) %></title>
</head>
<body>
<h1 class="subject"><%= h(subject) %></h1>
<p><a href="../index.html">All subjects</a></p>
<ul class="video-sections">
<% for (String section : tocTitles("select title from TW_TOC where subject = ? and level = 2 order by id", subject)) { %>
  <li><a href="<%= fileName(section) %>/index.html"><%= section %></a>
    <ul class="video-groups">
<%   for (String group : tocTitles("select g.title from TW_TOC s, TW_TOC g where s.subject = ? and s.level = 2 and s.title = ? and g.parent_id = s.id order by g.id", subject, section)) { %>
      <li><a href="<%= fileName(section) %>/<%= fileName(group) %>.html"><%= group %></a></li>
<%   } %>
    </ul>
  </li>
<% } %>
</ul>
</body>
</html>
