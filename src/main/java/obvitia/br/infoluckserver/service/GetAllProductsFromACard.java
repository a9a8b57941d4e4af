/*
 * Lists the items of cardId through DatabaseHelper.getItemsFromCard and replies with them as Gson
 * JSON. An empty list replies CARD_NOT_OPENED ("2002"), an ObvitiaMobileException replies its
 * error code after its wrapped cause is saved, and any other exception replies GENERIC_ERROR.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.TransferItemVO;

import java.util.List;

public class GetAllProductsFromACard {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int cardId) {

		String result = "";
		try {
			List<TransferItemVO> itemList = DB.getItemsFromCard(dbIP, dbPort, dbName, dbUser, dbPass, cardId);
			// Because an empty list becomes "2002", this call never replies with an empty JSON
			// array.
			result = (itemList.size() > 0) ? new Gson().toJson(itemList) : ResponseCodeConstants.CARD_NOT_OPENED;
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
