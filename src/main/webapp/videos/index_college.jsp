<%@ page contentType="text/html; charset=UTF-8" %><%--
  The college page of the static videos (VideoStaticWriter saves it as index-college.html): the subjects.
--%><%@ include file="video_escape.jspf" %><%@ include file="video_toc.jspf" %><html>
<head>
<title>Math Videos for College</title>
</head>
<body>
<h1>Math Videos for College</h1>
<p><a href="samples.html">Free sample videos</a></p>
<%@ include file="video_subjects.jspf" %>
</body>
</html>
