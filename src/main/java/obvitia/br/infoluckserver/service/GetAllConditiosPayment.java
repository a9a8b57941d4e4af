/*
 * Reads the payment conditions through DatabaseHelper.getAllConditionsPayment and returns them as
 * a Gson JSON array, UNAVAILABLE_ENTITY when the list is empty, or an error code when the read
 * throws.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

import java.util.List;

public class GetAllConditiosPayment {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass) {

		String result = "";
		try {
			List<ConditionPaymentVO> conditionList = DB.getAllConditionsPayment(dbIP, dbPort, dbName, dbUser, dbPass);
			// The empty case reuses the entity code "2004", since ResponseCodeConstants has no
			// code for payment conditions.
			result = (conditionList.size() > 0) ? new Gson().toJson(conditionList) : ResponseCodeConstants.UNAVAILABLE_ENTITY;
		} catch (ObvitiaMobileException e) {
			// The ObvitiaMobileException is printed while its wrapped cause is the one that gets
			// saved.
			e.printStackTrace();
			SaveExceptionUtil.save(e.getE());
			result = e.getErrorCode();
		} catch (Exception e) {
			e.printStackTrace();
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
