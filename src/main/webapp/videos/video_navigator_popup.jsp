<%@ page contentType="text/html; charset=UTF-8" import="belroria.thinkwell.VideoGroup,belroria.thinkwell.VideoSet" %><%--
  The video navigator's popup page: the videoGroup that VideoNavigatorServlet hands it, with the
  "play" attribute ("0": do not start playing on load).
--%><%@ include file="video_escape.jspf" %><%
    VideoGroup group = (VideoGroup) request.getAttribute("videoGroup");
    String play = (String) request.getAttribute("play");
%><html>
<head>
<title>Math Video: <%= h(group.getGroupTitle()) %></title>
</head>
<body class="popup">
<div class="video-navigator-popup" data-play="<%= h(play) %>">
<h3 class="group"><%= h(group.getGroupTitle()) %> <span class="subject">(<%= h(group.getSubject()) %>)</span></h3>
<ul class="video-sets">
<% for (VideoSet vs : group.getVideoSets()) { %>
  <li class="video-set" data-parts="<%= vs.getVideoParts() %>">
    <span class="title"><%= vs.getTitle() %></span>
    <span class="runtime"><%= h(vs.getRunTime()) %></span>
    <span class="parts"><% for (String part : vs.getParts()) { %> <%= part %>.flv<% } %></span>
  </li>
<% } %>
</ul>
</div>
</body>
</html>
