<%@ page session="false" contentType="text/html; charset=UTF-8"
    import="java.util.*,belroria.subscriber.stats.*" %><%--
  /usage/solutions_viewed.jsp?id=<subscriber>: the solutions the subscriber viewed in the last 30 days
  (subscriber.stats.UserStatsManager), grouped by problem set. Fetched by UsageStatsReport into the
  member's recent_solutions_viewed.html.
--%><%
    String id = request.getParameter("id");
    Calendar endCal = new GregorianCalendar();
    Calendar beginCal = new GregorianCalendar();
    beginCal.add(Calendar.DATE, -30);
    List<SolutionStat> stats = id == null ? null
            : UserStatsManager.getInstance().getUserStats(id, true, beginCal, endCal).getStats();
%><div class="recent_solutions_viewed">
<% if (stats == null || stats.size() == 0) { %>
<p>No solutions viewed in the last 30 days.</p>
<% } else { %>
<table>
<tr><th>Book</th><th>Chapter</th><th>Section</th><th>Problem set</th><th>Problems (views)</th></tr>
<% for (SolutionStat st : stats) { %>
<tr><td><%= st.getBook() %></td><td><%= st.getChap() %></td><td><%= st.getSec() %></td><td><%= st.getProbSet() %></td><td><%= st.getPnList() %></td></tr>
<% } %>
</table>
<% } %>
</div>
