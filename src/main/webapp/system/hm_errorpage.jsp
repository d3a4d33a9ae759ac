<%@ page contentType="text/html; charset=UTF-8" %><%--
  Error page of belroria.TutorRedirectServlet: shows the exception it stores in the request attribute
  javax.servlet.jsp.jspException.
--%><%
    Throwable error = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
    String message = error == null ? "Unknown error" : String.valueOf(error.getMessage());
    message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%><!DOCTYPE html>
<html>
<head><title>Belroria: error</title></head>
<body>
<h1>Sorry, an error occurred</h1>
<p class="hm_error"><%= message %></p>
</body>
</html>
