<%@ page contentType="text/html; charset=UTF-8" import="belroria.collab.club.CollabClubManager" %>
<%
    String clientId = request.getParameter("client_id");
    boolean validated = clientId != null && CollabClubManager.validateAccount(clientId);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Belroria Collab Club</title>
</head>
<body>
<% if (validated) { %>
<h2>Your Belroria Collab Club account is validated.</h2>
<p>You can now sign in with your email and password.</p>
<% } else { %>
<h2>No Belroria Collab Club account to validate.</h2>
<p>Please check the link in your signup email.</p>
<% } %>
</body>
</html>
