/*
 * Lists the items of entityId through DatabaseHelper.getItemsFromEntity and replies with them as a
 * Gson JSON array, or with UNAVAILABLE_ENTITY ("2004") when there are none.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.TransferItemVO;

import java.util.List;

public class GetAllProductsFromAEntity {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			int entityId) {

		String result = "";
		try {
			List<TransferItemVO> itemList = DB.getItemsFromEntity(dbIP, dbPort, dbName, dbUser, dbPass, entityId);
			// Example: an entity with three items replies with a three-element array, and one with
			// no items replies with "2004".
			result = (itemList.size() > 0) ? new Gson().toJson(itemList) : ResponseCodeConstants.UNAVAILABLE_ENTITY;
		} catch (ObvitiaMobileException e) {
			// This saves the ObvitiaMobileException itself, not its wrapped cause as the other
			// services do.
			SaveExceptionUtil.save(e);
			result = e.getErrorCode();
		} catch (Exception e) {
			// Any other exception replies GENERIC_ERROR, including a null list failing on size().
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
