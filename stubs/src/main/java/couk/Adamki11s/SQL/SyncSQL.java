// Replacement for the couk.Adamki11s library's SyncSQL: one JDBC connection (MySQL Connector/J)
// to a MySQL or MariaDB database, shared by the server thread and the refresh timer.
package couk.Adamki11s.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one JDBC connection, which every method uses under the object's lock. initialise must run
 * first, because the query methods use the connection field directly. Failures are logged rather
 * than thrown, except in sqlQuery.
 */
public class SyncSQL {
	private final Logger logger = Logger.getLogger("Minecraft");
	private final String host;
	private final String database;
	private final String username;
	private final String password;
	private Connection connection;

	public SyncSQL(String host, String database, String username, String password){
		this.host = host;
		this.database = database;
		this.username = username;
		this.password = password;
	}
	public synchronized void initialise(){
		try{
			connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + database, username, password);
		} catch(SQLException e){
			logger.log(Level.SEVERE, "Could not connect to database " + database + " at " + host, e);
		}
	}
	public synchronized void refreshConnection(){
		try{
			if(connection != null){
				connection.close();
			}
		} catch(SQLException e){
			logger.log(Level.WARNING, "Could not close the database connection", e);
		}
		initialise();
	}
	public synchronized boolean doesTableExist(String table){
		try(ResultSet set = connection.getMetaData().getTables(database, null, table, null)){
			return set.next();
		} catch(SQLException e){
			logger.log(Level.SEVERE, "Could not look up table " + table, e);
			return false;
		}
	}
	public synchronized void standardQuery(String query){
		try(Statement statement = connection.createStatement()){
			statement.execute(query);
		} catch(SQLException e){
			logger.log(Level.SEVERE, "Query failed: " + query, e);
		}
	}
	/**
	 * The statement closes with the returned ResultSet.
	 */
	public synchronized ResultSet sqlQuery(String query) throws SQLException{
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(query);
	}
}
