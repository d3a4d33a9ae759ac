<%@ page contentType="text/html; charset=UTF-8" import="belroria.thinkwell.VideoGroup,belroria.thinkwell.VideoSet" %><%--
  The video navigator's page: the videoGroup that VideoNavigatorServlet hands it (a subject/section/
  group, search results, one video or the samples), one entry per video set.
--%><%@ include file="video_escape.jspf" %><%
    VideoGroup group = (VideoGroup) request.getAttribute("videoGroup");
%><html>
<head>
<title>Math Videos: <%= h(group.getGroupTitle()) %></title>
</head>
<body>
<div class="video-navigator">
<h1 class="subject"><%= h(group.getSubject()) %></h1>
<h2 class="section"><%= h(group.getSectionTitle()) %></h2>
<h3 class="group"><%= h(group.getGroupTitle()) %></h3>
<% if (group.getVideoSets().isEmpty()) { %>
<p class="no-videos">No videos found.</p>
<% } %>
<ul class="video-sets">
<% for (VideoSet vs : group.getVideoSets()) { %>
  <li class="video-set" data-parts="<%= vs.getVideoParts() %>">
    <img src="/images/videos/<%= vs.getVideoImage() %>" alt="<%= h(vs.getSubject()) %>"/>
    <span class="title"><%= vs.getTitle() %></span>
    <span class="runtime"><%= h(vs.getRunTime()) %></span>
    <span class="parts"><% for (String part : vs.getParts()) { %> <%= part %>.flv<% } %></span>
  </li>
<% } %>
</ul>
</div>
</body>
</html>
