/*
 * Reads the client version recorded in the local database. The connection settings come from the
 * app.properties that ClientUpdater loaded, so ClientUpdater.checkForUpdate must have run first.
 * Every failure is logged and turned into null, which ClientUpdater treats as no database version.
 */
package tv.tz.boot;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JdbcManager {
    private static final Logger log = Logger.getLogger("Bootlogger");

    public static Version getDBVersion() {
	Connection dbConnection = null;
	try {
	    dbConnection = createJDBCSource();
	    String clientVersion = getClientVersion(dbConnection);
	    if (clientVersion == null) {
		return null;
	    }
	    return new Version(clientVersion);
	} catch (Throwable t) {
	    log.log(Level.SEVERE, "Error:", t);
	    return null;
	} finally {
	    // The connection is closed on every path, including the early null return.
	    if (dbConnection != null) {
		try {
		    dbConnection.close();
		    dbConnection = null;
		} catch (Throwable t) {
		    log.log(Level.SEVERE, "Error:", t);
		}
	    }
	}
    }

    private static Connection createJDBCSource() throws Exception {
	Properties appProperties = ClientUpdater.getInstance().getAppProperties();
	String dbDriver = appProperties.getProperty(ResourceReader.DB_DRIVER);
	String dbUrl = appProperties.getProperty(ResourceReader.DB_URL);
	String dbUser = appProperties.getProperty(ResourceReader.DB_USER);
	String dbPassword = appProperties.getProperty(ResourceReader.DB_PASSWD);
	String dbDir = appProperties.getProperty(ResourceReader.DB_DIR);

	String appFolder = System.getProperty("user.home") + File.separator + "futuron";
	// Loads the configured driver class so DriverManager can find it.
	Class.forName(dbDriver);

	// Plain concatenation of DB_URL, the futuron folder in the user's home and DB_DIR, so DB_DIR
	// must start with a separator when one is needed.
	String stringDb = dbUrl + appFolder + dbDir;
	// Set before connecting so HSQLDB leaves the JDK logging setup alone.
	System.setProperty("hsqldb.reconfig_logging", "false");
	Connection connection = DriverManager.getConnection(stringDb, dbUser, dbPassword);
	connection.setAutoCommit(true);
	return connection;
    }

    private static String getClientVersion(Connection dbConnection) {
	Statement selectSt = null;
	ResultSet resultSet = null;
	try {
	    selectSt = dbConnection.createStatement();
	    resultSet = selectSt.executeQuery("select * from properties where prop_name = 'DB_TEXT_VERSION'");
	    if (resultSet.next()) {
		// The value is the third column of the properties table; only the first matching row is
		// read.
		return resultSet.getString(3);
	    } else {
		return null;
	    }
	} catch (Throwable t) {
	    log.log(Level.SEVERE, "Error load client version from db:", t);
	    return null;
	} finally {
	    if (resultSet != null) {
		try {
		    resultSet.close();
		} catch (SQLException e) {
		    log.log(Level.SEVERE, "Error:", e);
		}
	    }
	    if (selectSt != null) {
		try {
		    selectSt.close();
		} catch (SQLException e) {
		    log.log(Level.SEVERE, "Error:", e);
		}
	    }
	}
    }
}
