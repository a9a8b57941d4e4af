/*
 * Loads the cards of entityId through DatabaseHelper.getCardsFromEntity and replies with them as
 * Gson JSON, or with a code string when none are found or the lookup fails.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.TransferCardVO;

import java.util.List;

/**
 * Get all cards from an entity
 *
 */
public class GetAllCardsFromAEntity {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int entityId) {

		String result = "";
		try {
			List<TransferCardVO> cardList = DB.getCardsFromEntity(dbIP, dbPort, dbName, dbUser, dbPass, entityId);
			// An empty list replies UNAVAILABLE_ENTITY ("2004") instead of "[]", so the reply is
			// either a non-empty JSON array or a bare code.
			result = (cardList.size() > 0) ? new Gson().toJson(cardList) : ResponseCodeConstants.UNAVAILABLE_ENTITY;
		} catch (ObvitiaMobileException e) {
			// The cause is only printed, and only when present; this path does not call
			// SaveExceptionUtil.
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
