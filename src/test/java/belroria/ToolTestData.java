package belroria;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Settings for the tests of the loading and maintenance tools: a web base and temp folder of their
 * own (so no tool writes into src/main/webapp), a run of a tool's main in its own JVM as its users
 * start it (most of them end with System.exit), and a stand-in for the site the tools fetch pages
 * from, reached through the JVM's HTTP proxy settings.
 */
public class ToolTestData {
    static File __web;
    static String __webBase, __temp;

    /** The tools' web base (a folder of the test home), set in the settings of this JVM until restore(). */
    public static synchronized File web() throws Exception {
        File home = SolutionTestData.home();
        Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
        if (__webBase == null) {
            __webBase = props.getProperty("BelroRiaWebBase");
            __temp = props.getProperty("BelroRiaTemp", BelroRiaProperties.getInstance().getTempDirectory());
        }
        props.setProperty("BelroRiaWebBase", new File(home, "tools-web").getPath());
        props.setProperty("BelroRiaTemp", new File(home, "tools-temp").getPath());
        if (__web == null) {
            __web = new File(home, "tools-web");
            __web.mkdirs();
            File temp = new File(home, "tools-temp");
            temp.mkdirs();
            // the settings of the tools started in their own JVM
            File toolHome = new File(home, "tools-home");
            toolHome.mkdirs();
            TestSettings.write(new File(toolHome, "BelroRia2.properties"), "DataSource=MySQLBelroRia_Local\n"
                    + "BelroRiaHome=" + home.getPath() + "\nBelroRiaWebBase=" + __web.getPath() + "\nBelroRiaTemp="
                    + temp.getPath() + "\n");
        }
        return __web;
    }

    /** Puts back the web base and temp folder of the other tests. */
    public static synchronized void restore() {
        if (__webBase != null) {
            Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
            props.setProperty("BelroRiaWebBase", __webBase);
            props.setProperty("BelroRiaTemp", __temp);
            __webBase = null;
        }
    }

    /** The folder of a solution's images and static pages under the web base. */
    public static File solutionDir(ProblemID p) throws Exception {
        return new File(web(), "help/solutions/" + p.getSolutionPath() + "/" + p.getGUID());
    }

    /** Runs the main of a tool in a JVM of its own, in the folder cwd; returns what it printed. */
    public static String run(File cwd, Class<?> tool, String... args) throws Exception {
        cwd.mkdirs();
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + new File(web().getParentFile(), "tools-home").getPath(), "-cp", cp.toString()));
        for (String p : new String[] { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" })
            if (System.getProperty(p) != null)
                cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.add(tool.getName());
        Collections.addAll(cmd, args);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
        File out = new File(cwd, tool.getSimpleName() + ".out");
        pb.redirectOutput(out);
        Process process = pb.start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception(tool.getName() + " did not end");
        }
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** A stand-in for the site: answers every page with "page <URL asked for>"; it records the URLs. */
    public static class Site {
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        HttpServer _server;

        public Site() throws Exception {
            _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            _server.createContext("/", exchange -> {
                String uri = exchange.getRequestURI().toString();
                requests.add(uri);
                byte[] page = ("page " + uri).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            _server.start();
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", "" + _server.getAddress().getPort());
            System.setProperty("http.nonProxyHosts", "");
        }

        public void stop() {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            _server.stop(0);
        }
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
