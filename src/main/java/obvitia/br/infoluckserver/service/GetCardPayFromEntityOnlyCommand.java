/*
 * Turns a list of TransferItemVO into a JSON array of OnlyCommandVO, each one carrying one item's
 * entity id, and hands that JSON to DatabaseHelper.findCardPaymentOnlyCommand. The PayCardVO list
 * that comes back is sent as Gson JSON, or as UNAVAILABLE_ENTITY when it is empty. Failures reply
 * with the wrapped cause's message or GENERIC_ERROR.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckmobile.vo.OnlyCommandVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.TransferItemVO;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

import java.util.ArrayList;
import java.util.List;

public class GetCardPayFromEntityOnlyCommand {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass,
			List<TransferItemVO> listTransfer) {

		List<OnlyCommandVO> listOnlyCommand = new ArrayList<>();

		String result = "";

		try {
			// Builds one OnlyCommandVO per item, in input order, and keeps repeats: items with
			// entity ids 5, 5 and 7 give three entries. An empty listTransfer sends "[]" to the
			// helper, while a null one throws here and replies GENERIC_ERROR.
			for (TransferItemVO item : listTransfer) {
				OnlyCommandVO ocm = new OnlyCommandVO();
				ocm.setId_ent(item.getEntityId());
				listOnlyCommand.add(ocm);
			}
			String jsonEntity = new Gson().toJson(listOnlyCommand);
			List<PayCardVO> listCard = DB.findCardPaymentOnlyCommand(dbIP, dbPort, dbName, dbUser, dbPass, jsonEntity);
			result = (!listCard.isEmpty()) ? new Gson().toJson(listCard) : ResponseCodeConstants.UNAVAILABLE_ENTITY;

		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			result = e.getE().getMessage();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
