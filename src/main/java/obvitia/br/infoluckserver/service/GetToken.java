/*
 * Checks that cardId is available and, when hasCard is true, that entityId is available too. It
 * replies with the empty string when the checks pass, and otherwise with the first failing code:
 * UNAVAILABLE_CARD, UNAVAILABLE_ENTITY or an error code.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class GetToken {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int cardId, int entityId, Boolean hasCard) {

		try {
			if (!DB.isAvailableCard(dbIP, dbPort, dbName, dbUser, dbPass, cardId))
				return ResponseCodeConstants.UNAVAILABLE_CARD;
			// hasCard is a Boolean, so a null value unboxes into a NullPointerException, which the
			// generic catch turns into GENERIC_ERROR.
			if (hasCard) {
				if (!DB.isAvailableEntity(dbIP, dbPort, dbName, dbUser, dbPass, entityId)) {
					return ResponseCodeConstants.UNAVAILABLE_ENTITY;
				}
			}
		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			return e.getErrorCode();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			return ResponseCodeConstants.GENERIC_ERROR;
		}
		return "";
	}
}
