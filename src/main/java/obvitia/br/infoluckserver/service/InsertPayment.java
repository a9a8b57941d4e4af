/*
 * Forwards pid_garcom, atendIdGson, cardIdGson, id_ConditionPayment, vlReceived and vlDownloaded
 * unchanged to DatabaseHelper.insertPayment. The reply is null on success, the wrapped cause's
 * message on ObvitiaMobileException, or GENERIC_ERROR otherwise.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class InsertPayment {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	/**
	 * The boxed parameters get no checks here; each value, null included, is passed straight
	 * through to the helper.
	 */
	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, 
								 int pid_garcom, String atendIdGson, String cardIdGson, 
								 Integer id_ConditionPayment, Double vlReceived, Double vlDownloaded) {

		String result = null;
		try {
			DB.insertPayment(dbIP, dbPort, dbName, dbUser, dbPass, pid_garcom, 
					  		 atendIdGson, cardIdGson, id_ConditionPayment, 
					  		 vlReceived, vlDownloaded);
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
