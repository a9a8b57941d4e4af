/*
 * Calls DatabaseHelper.sendToQueue for the given entity and user over the supplied connection
 * settings and returns null on success.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class SendToQueue {
	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	/**
	 * On ObvitiaMobileException the message of ime.getE() is returned instead of an error code;
	 * any other failure returns GENERIC_ERROR, and both are recorded first.
	 */
	public String processRequest(final String ip, final String port, final String databaseName, final String databaseUser, final String databasePassword, final int entityId, final int userId) {
		String errorMessage = null;

		try {
			DB.sendToQueue(ip, port, databaseName, databaseUser, databasePassword, entityId, userId);
		} catch (ObvitiaMobileException ime) {
			SaveExceptionUtil.save(ime.getE());
			errorMessage = ime.getE().getMessage();
		} catch (Exception e){
			SaveExceptionUtil.save(e);
			errorMessage = ResponseCodeConstants.GENERIC_ERROR;
		}

		return errorMessage;
	}
}
