/*
 * Checks that entityId is available, then reads its price from DatabaseHelper and replies with it
 * as text. An unavailable entity replies UNAVAILABLE_ENTITY, and failures reply with an error
 * code.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class GetPriceFromAEntity {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int entityId) {

		String result = "";
		try {
			// The availability check comes first, so an unavailable entity returns "2004" without
			// the price being queried.
			if (!DB.isAvailableEntity(dbIP, dbPort, dbName, dbUser, dbPass, entityId)) {
				result = ResponseCodeConstants.UNAVAILABLE_ENTITY;
				return result;
			}
			double price = DB.getPriceFromAEntity(dbIP, dbPort, dbName, dbUser, dbPass, entityId);
			// String.valueOf gives the double's text form; for example, 12.5 gives "12.5" and 10
			// gives "10.0".
			result = String.valueOf(price);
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
