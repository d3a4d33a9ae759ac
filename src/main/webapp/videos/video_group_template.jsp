<%@ page contentType="text/html; charset=UTF-8" import="belroria.thinkwell.VideoGroup,belroria.thinkwell.VideoSet" %><%--
  The page of one section (?subject=&section=; VideoStaticWriter saves it as <subject>/<section>/index.html):
  each videoGroup of the section with its video sets.
--%><%@ include file="video_escape.jspf" %><%@ include file="video_toc.jspf" %><%
    String subject = request.getParameter("subject");
    String section = request.getParameter("section");
%><html>
<head>
<title>Math Videos: <%= h(subject) %> - <%= h(section) %></title>
</head>
<body>
<h1 class="subject"><%= h(subject) %></h1>
<h2 class="section"><%= h(section) %></h2>
<p><a href="../index.html"><%= h(subject) %></a></p>
<% for (VideoGroup videoGroup : VideoGroup.createGroupsFor(subject, section)) { %>
<div class="video-group">
  <h3><a href="<%= fileName(videoGroup.getGroupTitle()) %>.html"><%= videoGroup.getGroupTitle() %></a></h3>
  <ul class="video-sets">
<%   for (VideoSet vs : videoGroup.getVideoSets()) { %>
    <li class="video-set" data-parts="<%= vs.getVideoParts() %>"><span class="title"><%= vs.getTitle() %></span></li>
<%   } %>
  </ul>
</div>
<% } %>
</body>
</html>
