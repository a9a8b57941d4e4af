/*
 * Forwards cardIdGson, pid_atend, pid_garcom, cpfCnpf and parameter to DatabaseHelper.sendPayment.
 * A null reply means the call returned normally; on ObvitiaMobileException the reply is the
 * wrapped cause's message, and any other exception gives GENERIC_ERROR.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class SendPayment {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass, String cardIdGson, String pid_atend, int pid_garcom, String cpfCnpf, String parameter) {

		String result = null;
		try {
			DB.sendPayment(dbIP, dbPort, dbName, dbUser, dbPass, cardIdGson, pid_atend, pid_garcom, cpfCnpf, parameter);
		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			// This message is returned as it is, so the caller sees the helper's text rather than
			// one of the ResponseCodeConstants codes.
			result = e.getE().getMessage();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
			result = ResponseCodeConstants.GENERIC_ERROR;
		}
		return result;
	}
}
