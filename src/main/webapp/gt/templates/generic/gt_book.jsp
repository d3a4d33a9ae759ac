<%-- Contents of a generic textbook (?book=<textcode>&title=): saved by BookWriter as index.html; links go to the saved chapter and section pages. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.generic.*" %>
<%
    Book book = GTBookManager.getBook(request.getParameter("book"));
    String title = request.getParameter("title");
    if (title == null) title = book.getTitle();
    Chapter[] chapters = book.getChapters();
%>
<html>
<head>
<title><%= title %></title>
<script type="text/javascript">
function openToc() { window.open("index_toc_popup.html", "gt_toc", "width=400,height=600,scrollbars=yes"); }
</script>
</head>
<body>
<h1><%= title %></h1>
<p><a href="index_toc_popup.html" onclick="openToc(); return false;">Contents in a window</a></p>
<% for (int c = 0; c < chapters.length; c++) {
       Chapter chap = chapters[c];
       Section[] sections = chap.getSections(); %>
<h2>Chapter <%= chap.getChapterNumber() %>: <%= chap.getTitle() %></h2>
<% if (chap.getLesson() != null) { %>
<p><a href="chapter_<%= chap.getChapterNumber() %>_lesson.html">Lesson</a></p>
<% } %>
<ul>
<% for (int s = 0; s < sections.length; s++) { %>
  <li><a href="section_<%= chap.getChapterNumber() %>_<%= sections[s].getSectionNumber() %>.html"><%= sections[s].getSectionNumber() %>. <%= sections[s].getTitle() %></a>
      (<%= sections[s].getProblems().length %> problems)</li>
<% } %>
</ul>
<% } %>
</body>
</html>
