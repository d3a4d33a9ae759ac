<%@ page contentType="text/plain; charset=UTF-8" import="belroria.SolutionManager" %><%--
  The admin flush page, fetched by the deploy action belroria.action.BelroRia_FlushServer (its answer
  becomes the action's message): empties the server's caches through SolutionManager.flushCache.
--%><% SolutionManager.flushCache(); %>Belroria cache flushed: <%= new java.util.Date() %>
