<%@ page session="false" contentType="text/html; charset=UTF-8" %><%--
  /solutionexplorer_logout (web.xml): the Solution Explorer's Logout and "Try Again". It ends the
  session, and with it the explorer's Echo2 application, and drops the belroria_admin cookie.
--%><%
    HttpSession s = request.getSession(false);
    if (s != null)
        s.invalidate();
    Cookie admin = new Cookie("belroria_admin", "");
    admin.setMaxAge(0);
    admin.setPath("/");
    response.addCookie(admin);
%><html>
<head><title>Belroria Solution Explorer</title></head>
<body>
<p>You are logged out of the Belroria Solution Explorer.</p>
<p><a href="<%= request.getContextPath() %>/solutionexplorer">Open the Solution Explorer</a></p>
</body>
</html>
