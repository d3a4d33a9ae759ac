package belroria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;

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

	/** Runs one SQL statement with its parameters on the data source; its update count. */
	public static int sql(String sql, Object... params) throws Exception {
		try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
			return ps.getUpdateCount();
		}
	}

	/** An instance of a servlet API interface whose methods answer from the given handler. */
	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
	}
}
