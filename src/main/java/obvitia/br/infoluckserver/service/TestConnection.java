/*
 * Passes the connection settings to DatabaseHelper.testConnection and returns its string
 * unchanged; nothing is caught here, so exceptions reach the caller.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckserver.dao.DatabaseHelper;

public class TestConnection {
	private static final DatabaseHelper DB = DatabaseHelper.getInstance();
	
	public String processRequest(final String ip, final String port, final String databaseName, final String databaseUser, final String databasePassword) {		
		return DB.testConnection(ip, port, databaseName, databaseUser, databasePassword);
	}
}
