/*
 * Serialises DatabaseHelper lists with Gson for two calls: processRequest sends the GroupVO list
 * from findAllGroupsItemsRemarks, and processRemark sends the ItemVO list from itemsRemarks.
 * Neither checks for an empty list, so no rows reply "[]" rather than a code. On failure, both
 * print the exception, save it (the wrapped cause for ObvitiaMobileException) and reply with its
 * error code or GENERIC_ERROR.
 */
package obvitia.br.infoluckserver.service;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.GroupVO;
import obvitia.br.infoluckserver.vo.ItemVO;

import java.util.List;

public class GetAllProducts {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass) {

		String result = "";
		try {
			List<GroupVO> groupList = DB.findAllGroupsItemsRemarks(dbIP, dbPort, dbName, dbUser, dbPass);
			Gson gson = new Gson();
			result = gson.toJson(groupList);
		} catch (ObvitiaMobileException e) {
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

	/**
	 * Takes no id, so its reply holds whatever itemsRemarks returns for the given connection
	 * details.
	 */
	public String processRemark(String dbIP, String dbPort, String dbName, String dbUser, String dbPass) {

		String result = "";
		try {
			List<ItemVO> remarkList = DB.itemsRemarks(dbIP, dbPort, dbName, dbUser, dbPass);
			Gson gson = new Gson();
			result = gson.toJson(remarkList);
		} catch (ObvitiaMobileException e) {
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
