/*
 * Passes atendItemId and supervisorName to DatabaseHelper.cancelItem and maps the outcome to a
 * reply: the empty string on success, the exception's error code on ObvitiaMobileException, or
 * GENERIC_ERROR ("1900") for any other exception.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class CancelItem {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int atendItemId, String supervisorName) {

		String result = "";

		try {
			DB.cancelItem(dbIP, dbPort, dbName, dbUser, dbPass, atendItemId, supervisorName);
		} catch (ObvitiaMobileException e) {
			// The wrapped cause may be null, so its trace is printed only when one is present, and
			// nothing goes to SaveExceptionUtil on this path.
			if(e.getE() != null) {
				e.getE().printStackTrace();
			}
			result = e.getErrorCode();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
