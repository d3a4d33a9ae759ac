<%@ page contentType="text/html; charset=UTF-8" import="belroria.kaplan.TestServlet" %><%--
  Results of the sample SAT test graded by belroria.kaplan.TestServlet: the request attributes
  answers (TestServlet.TestAnswers[], one per question) and answers_correct.
--%><%
    TestServlet.TestAnswers[] answers = (TestServlet.TestAnswers[]) request.getAttribute("answers");
    if (answers == null)
        answers = new TestServlet.TestAnswers[0];
%><!DOCTYPE html>
<html>
<head><title>Sample SAT test: your results</title></head>
<body>
<h1>Sample SAT test: your results</h1>
<p>Correct answers: <%= request.getAttribute("answers_correct") %> of <%= answers.length %></p>
<ol>
<% for (int i = 0; i < answers.length; i++) { %>  <li><%= answers[i].answer_label %> <%= answers[i].answer_string %>: <%= answers[i].correct ? "correct" : "incorrect" %></li>
<% } %></ol>
</body>
</html>
