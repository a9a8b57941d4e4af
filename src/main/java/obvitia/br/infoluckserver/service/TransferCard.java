/*
 * Reads a JSON array of objects holding cardId and collects those ids. It passes them, with
 * cardIdFrom, cardIdTo and userId, to DatabaseHelper.transferCards. Returns an empty string on
 * success, otherwise an error code.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferCard {
	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(final String ip, final String port, final String databaseName, final String databaseUser, final String databasePassword, final int cardIdFrom, int cardIdTo, final String cards, final int userId) {
		String errorCode = "";
		
		List<Integer> cardListId = new ArrayList<Integer>();
		
		try {
			// The cards text must be a JSON array; for [{"cardId":5},{"cardId":7}] the list
			// becomes [5, 7], and [] passes an empty list. A missing cardId or non-array text
			// throws JSONException before any transfer call, giving GENERIC_ERROR.
			final JSONObject jObject = new JSONObject("{\"root\":"+ cards + "}");
			JSONArray array = jObject.getJSONArray("root");			
			
			for (int i = 0; i < array.length(); i++) {
				cardListId.add(array.getJSONObject(i).getInt("cardId"));
			}
			
			DB.transferCards(ip, port, databaseName, databaseUser, databasePassword, cardListId, cardIdFrom, cardIdTo, userId);			
		} catch (ObvitiaMobileException ime) {
			SaveExceptionUtil.save(ime.getE());
			errorCode = ime.getErrorCode();
		} catch (JSONException jsone){
			SaveExceptionUtil.save(jsone);
			errorCode = ResponseCodeConstants.GENERIC_ERROR;
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			errorCode = ResponseCodeConstants.GENERIC_ERROR;
		}

		return errorCode;
	}
}
