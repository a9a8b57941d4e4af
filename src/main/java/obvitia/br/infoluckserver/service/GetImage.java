/*
 * Returns the image bytes that DatabaseHelper.getImage gives for groupId. There is no error code
 * on this path, so when any exception occurs it is saved and the caller receives null.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class GetImage {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public byte[] processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, int groupId) {

		byte[] image = null;
		try {
			image = DB.getImage(dbIP, dbPort, dbName, dbUser, dbPass, groupId);
		} catch (ObvitiaMobileException e) {
			// Only the wrapped cause is saved, and the exception's error code is dropped.
			SaveExceptionUtil.save(e.getE());
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
		}
		return image;
	}
}
