<%-- The solution page that solution.SolutionXMLProcessor saves as a static index.html
     (?index=<GUID>&template=<steps template>): the plain view of tutor.jsp. --%><%@ include file="tutor.jsp" %>
