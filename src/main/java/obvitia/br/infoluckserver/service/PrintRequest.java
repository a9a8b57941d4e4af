/*
 * Passes entityId, totalPeoples and userId to DatabaseHelper.printRequest and replies with the
 * empty string on success, the error code on ObvitiaMobileException, or GENERIC_ERROR otherwise.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class PrintRequest {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, int entityId,
			int totalPeoples, Integer userId) {

		String result = "";
		try {
			// userId is an Integer and goes through as is, so a null reaches printRequest without
			// being unboxed here.
			DB.printRequest(dbIP, dbPort, dbName, dbUser, dbPass, entityId, totalPeoples, userId);
		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			result = e.getErrorCode();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
