/*
 * Gives the process one database connection. It is opened lazily from the DBUrl, DBUser and
 * DBPassword keys of $CONF/self.rec and then shared by every caller.
 */
package imagemed.imsession;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class IMEnv extends IMEnvBase {

	private static Connection db;

	public static String getConfigProperty(String file, String key, String def) {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
			properties.load(reader);
		} catch (IOException e) {
			// A missing or unreadable file yields the default, just like a missing key.
			return def;
		}
		return properties.getProperty(key, def);
	}

	/**
	 * The process's one connection, opened on first use from $CONF/self.rec.
	 */
	public static synchronized Connection getDB() throws SQLException {
		// If opening fails, db stays null and the next call tries again. The connection is shared,
		// so callers must not close it.
		if (db == null) {
			String conf = getEnv("CONF") + "/self.rec";
			db = DriverManager.getConnection(getConfigProperty(conf, "DBUrl", null),
					getConfigProperty(conf, "DBUser", null), getConfigProperty(conf, "DBPassword", null));
		}
		return db;
	}
}
