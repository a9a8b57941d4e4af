/*
 * Returns the product sizes string from DatabaseHelper.getProductSizes as it comes. An
 * ObvitiaMobileException replies its error code, while any other exception is saved and leaves the
 * reply null.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;

public class GetProductSizes {

	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	public String processRequest(String dbIP, String dbPort, String dbName, String dbUser, String dbPass) {

		String productSizes = null;
		try {
			productSizes = DB.getProductSizes(dbIP, dbPort, dbName, dbUser, dbPass);
		} catch (ObvitiaMobileException e) {
			SaveExceptionUtil.save(e.getE());
			productSizes = e.getErrorCode();
		} catch (Exception e) {
			SaveExceptionUtil.save(e);
		}
		return productSizes;
	}
}
