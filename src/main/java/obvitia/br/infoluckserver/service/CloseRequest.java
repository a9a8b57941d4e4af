/*
 * Passes entityId and userId to DatabaseHelper.closeRequest and reports failure as text: the
 * wrapped cause's message on ObvitiaMobileException, or GENERIC_ERROR for any other exception.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class CloseRequest {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, int entityId, int userId) {

		// Stays null when closeRequest returns normally, so null is the success reply here, not
		// OK.
		String result = null;
		try {
			DB.closeRequest(dbIP, dbPort, dbName, dbUser, dbPass, entityId, userId);
		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			result = e.getE().getMessage();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
