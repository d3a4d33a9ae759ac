<%-- The book list of one subject (?subject=<category>): the page LibraryWriter saves as <category>-library.html. --%>
<%@ page contentType="text/html; charset=UTF-8" import="belroria.BookInfo,belroria.BookInfoManager" %>
<%
    String subject = request.getParameter("subject");
    if (subject == null) subject = "";
    BookInfo[] books = BookInfoManager.getInstance().getBooksInCatagory(subject);
%>
<html>
<head>
<title><%= subject %> Library</title>
</head>
<body>
<h1><%= subject %></h1>
<% if (books.length == 0) { %>
<p>No books in this subject.</p>
<% } else { %>
<table class="booklist">
<% for (int i = 0; i < books.length; i++) {
       BookInfo book = books[i];
       String href = book.getBookIndexUrl(); %>
  <tr>
    <td><% if (book.getThumbNail() != null) { %><img src="/images/books/<%= book.getThumbNail() %>" alt=""/><% } %></td>
    <td>
      <b><%= book.getTitle() %></b><br/>
      <% if (book.getAuthor() != null) { %><%= book.getAuthor() %><br/><% } %>
      <% if (book.getPublisher() != null) { %><%= book.getPublisher() %><br/><% } %>
      <% if (href != null) { %><a <%= href %>><%= book.getBookIndexLinkText() %></a><% } %>
    </td>
  </tr>
<% } %>
</table>
<% } %>
</body>
</html>
