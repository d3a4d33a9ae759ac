/*
 * Runs DWR's servlet in the test JVM on proxied servlet API objects and returns the text it writes
 * for one plain call. The first call builds a context that reads resources from src/main/webapp
 * and keeps attributes in a map, initialises a DwrServlet with it and keeps that servlet in a
 * static field for every later call. Each call then builds a request body in DWR's plain-call
 * format, a request proxy that serves it as a POST, and a response proxy whose writer collects the
 * output. The method is synchronized, so the servlet is set up once and calls never run at the
 * same time.
 */
package belroria.inmh;

import belroria.TestSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.directwebremoting.servlet.DwrServlet;

/**
 * Runs the DWR servlet of web.xml over src/main/webapp (WEB-INF/dwr.xml) and posts a plain call to
 * it as DWR's engine.js does (POST /dwr/call/plaincall/Script.method.dwr).
 */
public class DwrCall {
    /**
     * Created on the first call and reused after that, so DWR reads its configuration only once
     * per JVM.
     */
    private static DwrServlet __servlet;

    public static synchronized String call(String script, String method, String... params) throws Exception {
        if (__servlet == null) {
            final Map<String, Object> attributes = new HashMap<String, Object>();
            // Each servlet API object is a proxy that answers by method name through handler; any
            // name not listed gets null, or zero for a primitive result.
            final ServletContext context = TestSettings.proxy(ServletContext.class, handler((m, a) -> {
                switch (m) {
                case "getResourceAsStream":
                    // a[0] is a path starting with "/", such as "/WEB-INF/dwr.xml"; a missing file
                    // gives null, as the servlet API does for a resource that doesn't exist.
                    File f = new File("src/main/webapp" + a[0]);
                    return f.exists() ? new FileInputStream(f) : null;
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": return attributes.put((String) a[0], a[1]);
                case "removeAttribute": return attributes.remove(a[0]);
                case "getInitParameterNames": return Collections.enumeration(Collections.emptyList());
                case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                case "getServerInfo": return "test";
                case "getMajorVersion": return 2;
                case "getMinorVersion": return 5;
                default: return null;
                }
            }));
            DwrServlet servlet = new DwrServlet();
            servlet.init(TestSettings.proxy(ServletConfig.class, handler((m, a) -> {
                switch (m) {
                case "getServletContext": return context;
                case "getServletName": return "dwr-invoker";
                case "getInitParameterNames": return Collections.enumeration(Collections.emptyList());
                default: return null;
                }
            })));
            __servlet = servlet;
        }

        // DWR's plain-call body has one name=value per line; the c0- prefix marks call 0, the only
        // call in this batch, as callCount=1 says.
        StringBuilder body = new StringBuilder("callCount=1\npage=/test.html\nhttpSessionId=\nscriptSessionId=1\n"
                + "c0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n");
        // Parameters go in verbatim as c0-param0, c0-param1 and so on, so callers must pass them
        // already in the form DWR's parser expects.
        for (int i = 0; i < params.length; i++)
            body.append("c0-param" + i + "=" + params[i] + "\n");
        body.append("batchId=0\n");
        final byte[] bytes = body.toString().getBytes("UTF-8");
        // For example, script "X" and method "y" give /call/plaincall/X.y.dwr, which DWR maps to a
        // plain call.
        final String pathInfo = "/call/plaincall/" + script + "." + method + ".dwr";
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // One stream backs both getReader and getInputStream, so whichever one the servlet uses,
        // it consumes the same bytes once.
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, handler((m, a) -> {
            switch (m) {
            case "getMethod": return "POST";
            case "getPathInfo": return pathInfo;
            case "getServletPath": return "/dwr";
            case "getContextPath": return "";
            case "getRequestURI": return "/dwr" + pathInfo;
            case "getRequestURL": return new StringBuffer("http://localhost/dwr" + pathInfo);
            case "getContentType": return "text/plain";
            case "getContentLength": return bytes.length;
            case "getRemoteAddr": return "127.0.0.1";
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": return attributes.put((String) a[0], a[1]);
            case "getHeaderNames": return Collections.enumeration(Collections.emptyList());
            case "getParameterNames": return Collections.enumeration(Collections.emptyList());
            case "getParameterMap": return Collections.emptyMap();
            case "getReader": return new BufferedReader(new InputStreamReader(in, "UTF-8"));
            case "getInputStream": return new ServletInputStream() {
                    // Returns -1 once all the bytes have been read, which ends the body.
                    public int read() { return in.read(); }
                };
            default: return null;
            }
        }));
        StringWriter out = new StringWriter();
        final PrintWriter writer = new PrintWriter(out);
        HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class, handler((m, a) -> {
            // The response only provides the writer; every other call returns null, so status
            // codes and headers the servlet sets are dropped.
            return m.equals("getWriter") ? writer : null;
        }));
        __servlet.service(request, response);
        writer.flush();
        return out.toString();
    }

    /**
     * Gives the result for a proxied call, from the method name and its arguments.
     */
    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /** Answers by name; methods with a primitive result get its zero value when the answer is null. */
    private static InvocationHandler handler(Answer answer) {
        return (proxy, method, args) -> {
            Object o = answer.answer(method.getName(), args);
            Class<?> t = method.getReturnType();
            // A proxy that returns null for a primitive result throws NullPointerException, so
            // only object and void results pass through as they are.
            if (o != null || !t.isPrimitive() || t == void.class)
                return o;
            if (t == boolean.class)
                return false;
            if (t == long.class)
                return 0L;
            // Any other primitive result gets Integer 0; for example, an unanswered int call such
            // as getServerPort returns 0.
            return 0;
        };
    }
}
