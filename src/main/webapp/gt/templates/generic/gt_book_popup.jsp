<%-- The contents of a generic textbook for a pop-up window (?book=<textcode>&title=): saved by BookWriter as index_toc_popup.html; a link opens the page in the window that opened the pop-up. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.generic.*" %>
<%
    Book book = GTBookManager.getBook(request.getParameter("book"));
    String title = request.getParameter("title");
    if (title == null) title = book.getTitle();
    Chapter[] chapters = book.getChapters();
%>
<html>
<head>
<title><%= title %>: Contents</title>
<script type="text/javascript">
function go(href) {
    if (window.opener) { window.opener.location = href; window.close(); } else { window.location = href; }
    return false;
}
</script>
</head>
<body>
<h3><%= title %></h3>
<ul>
<% for (int c = 0; c < chapters.length; c++) {
       Chapter chap = chapters[c];
       Section[] sections = chap.getSections(); %>
  <li><%= chap.getChapterNumber() %>. <%= chap.getTitle() %>
    <ul>
<% if (chap.getLesson() != null) {
       String href = "chapter_" + chap.getChapterNumber() + "_lesson.html"; %>
      <li><a href="<%= href %>" onclick="return go('<%= href %>')">Lesson</a></li>
<% } %>
<% for (int s = 0; s < sections.length; s++) {
       String href = "section_" + chap.getChapterNumber() + "_" + sections[s].getSectionNumber() + ".html"; %>
      <li><a href="<%= href %>" onclick="return go('<%= href %>')"><%= sections[s].getSectionNumber() %>. <%= sections[s].getTitle() %></a></li>
<% } %>
    </ul>
  </li>
<% } %>
</ul>
</body>
</html>
