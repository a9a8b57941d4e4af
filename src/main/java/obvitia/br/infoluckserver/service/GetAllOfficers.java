/*
 * Loads the officer list from DatabaseHelper.getAllOfficers and returns it as a Gson JSON array,
 * NO_OFFICER_FOUND ("2003") when the list is empty, the exception's error code on
 * ObvitiaMobileException, or GENERIC_ERROR otherwise.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.OfficerVO;

import java.util.List;

public class GetAllOfficers {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass) {

		String result = "";
		try {
			List<OfficerVO> officerList = DB.getAllOfficers(dbIP, dbPort, dbName, dbUser, dbPass);
			// A null list would throw a NullPointerException on isEmpty, which the generic catch
			// turns into GENERIC_ERROR.
			result = (!officerList.isEmpty()) ? new Gson().toJson(officerList) : ResponseCodeConstants.NO_OFFICER_FOUND;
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
