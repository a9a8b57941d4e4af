/*
 * Fetches the card payment data for entityId from DatabaseHelper.findCardPayment and replies with
 * Gson JSON of the PayCardVO list, or with UNAVAILABLE_ENTITY when the list is empty.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

import java.util.List;

public class GetCardPayFromAEntity {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, int entityId) {

		String result = "";
		try {
			List<PayCardVO> listCard = DB.findCardPayment(dbIP, dbPort, dbName, dbUser, dbPass, entityId);
			result = (!listCard.isEmpty()) ? new Gson().toJson(listCard) : ResponseCodeConstants.UNAVAILABLE_ENTITY;

		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			// The reply here is the wrapped cause's message text, not an error code, so this call
			// can answer with free text as well as JSON or codes.
			result = e.getE().getMessage();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
