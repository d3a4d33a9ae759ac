package belroria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * Points user.home at a temporary folder holding the tests' BelroRia2.properties, once per JVM,
 * before BelroRiaProperties is first read. The data sources are those of sb.properties on the
 * class path (the local MariaDB of bin/db-setup.sh).
 */
public class TestSettings {
	private static File __home;

	public static synchronized File home() throws IOException {
		if (__home == null) {
			__home = File.createTempFile("belroria-home", "");
			__home.delete();
			__home.mkdirs();
			write(new File(__home, "BelroRia2.properties"), "DataSource=MySQLBelroRia_Local\n"
					+ "BelroRiaHome=" + __home.getPath() + "\n"
					+ "BelroRiaWebBase=" + new File("src/main/webapp").getAbsolutePath() + "\n");
			System.setProperty("user.home", __home.getPath());
		}
		return __home;
	}

	public static void write(File file, String text) throws IOException {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	/** An instance of a servlet API interface whose methods answer from the given handler. */
	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
	}
}
