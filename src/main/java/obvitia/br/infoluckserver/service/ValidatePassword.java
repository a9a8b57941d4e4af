/*
 * Checks a password through DatabaseHelper.isValidPassword and reports the outcome as an error
 * code, which is empty when the password is accepted.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class ValidatePassword {
	private static final DatabaseHelper DB = DatabaseHelper.getInstance();
	
	public String processRequest(final String ip, final String port, final String databaseName, final String databaseUser, final String databasePassword, final String password) {
		String errorCode = "";
		
		try {
			// Only null from the helper counts as rejection, giving INVALID_PASSWORD; any non-null
			// value means success and is otherwise discarded. Helper failures return their own
			// code or GENERIC_ERROR.
			if (DB.isValidPassword(ip, port, databaseName, databaseUser, databasePassword, password) == null) {
				errorCode = ResponseCodeConstants.INVALID_PASSWORD;
			}
		} catch (ObvitiaMobileException ime) {
			SaveExceptionUtil.save(ime.getE());
			errorCode = ime.getErrorCode();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			errorCode = ResponseCodeConstants.GENERIC_ERROR;
		}

		return errorCode;
	}
}
