<%@ page contentType="text/html; charset=UTF-8" import="belroria.search.HMIndexSearcher,belroria.search.Hit" %><%--
  The site's search page: the hits of search_page_term in the index of the site's pages ("pages",
  written by search.HMPagesIndexWriterImpl). Checked by system.SystemCheck.
--%><%
    String term = request.getParameter("search_page_term");
    Hit[] hits = new Hit[0];
    if (term != null && term.trim().length() > 0)
        hits = HMIndexSearcher.getInstance().searchFor("pages", term);
%><!DOCTYPE html>
<html>
<head><title>Belroria: search</title></head>
<body>
<form action="belroria-search.jsp"><input name="search_page_term" value="<%= term == null ? "" : term.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>">
<input type="hidden" name="type" value="textsearch"><input type="submit" value="Search"></form>
<p><%= hits.length %> found</p>
<ul>
<% for (int i = 0; i < hits.length; i++) { %>  <li><a href="<%= hits[i].getUrl() %>"><%= hits[i].getTitle() %></a></li>
<% } %></ul>
</body>
</html>
