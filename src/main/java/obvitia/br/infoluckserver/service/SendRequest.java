/*
 * Turns a JSON array of ordered items, each carrying its own remark list, into ItemVO and RemarkVO
 * objects. It then hands them, with the card, entity, user and client details, to
 * DatabaseHelper.saveRequest. Connection settings arrive on every call and are passed straight
 * through, so no state is kept here beyond the helper returned by getInstance. The returned string
 * is empty on success and holds an error code when parsing or saving fails.
 */
package obvitia.br.infoluckserver.service;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.ItemVO;
import obvitia.br.infoluckserver.vo.RemarkVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequest {
	private static final DatabaseHelper DB = DatabaseHelper.getInstance();

	/**
	 * Every item is parsed before anything is saved, so one bad entry means saveRequest is never
	 * called. Each exception is recorded through SaveExceptionUtil and turned into a code: the
	 * helper's own code for ObvitiaMobileException, and GENERIC_ERROR for anything else.
	 */
	public String processRequest(final String ip, final String port, final String databaseName, final String databaseUser, final String databasePassword, final String items, final int entityId, final int cardId, final int userId, final Boolean isCriteriaIndividual, final String transactionId, final String clientName, final String rg, final int quantityPeople) {
		String errorCode = "";

		try {
			List<ItemVO> itemList = new ArrayList<ItemVO>();

			// The items text must be a JSON array; wrapping it as the value of root lets
			// JSONObject parse it and getJSONArray pull it back out. Object text, null or
			// malformed text throws JSONException.
			final JSONObject jObject = new JSONObject("{\"root\":" + items + "}");
			JSONArray itemsArray = jObject.getJSONArray("root");			

			for (int i = 0; i < itemsArray.length(); i++){
				ItemVO vo = new ItemVO();
				vo.setCode(itemsArray.getJSONObject(i).getInt("code"));
				vo.setShortDescription(itemsArray.getJSONObject(i).getString("shortDescription"));
				vo.setFullDescription(itemsArray.getJSONObject(i).getString("fullDescription"));
				vo.setPrice(itemsArray.getJSONObject(i).getDouble("price"));
				vo.setQuantity(itemsArray.getJSONObject(i).getDouble("quantity"));
				vo.setRemarkDescription(itemsArray.getJSONObject(i).getString("remarkDescription"));
				vo.setRemarkPrice(itemsArray.getJSONObject(i).getDouble("remarkPrice"));
				vo.setFractionalGroupId(itemsArray.getJSONObject(i).getLong("fractionalGroupId"));
				vo.setCodeGroupCaster(itemsArray.getJSONObject(i).getInt("codeGroupCaster"));
				vo.setIsGroupCaster(itemsArray.getJSONObject(i).getBoolean("isGroupCaster"));

				final List<RemarkVO> remarkList = new ArrayList<RemarkVO>();
				// Every item must have a remarkList key, though [] is accepted and gives an empty
				// list. Any key read here or above that is missing throws JSONException; the JSON
				// keys isIncluded and isDefault feed setIncluded and setDefault.
				final JSONArray remarkArray = itemsArray.getJSONObject(i).getJSONArray("remarkList");

				for (int j = 0; j < remarkArray.length(); j++) {
					final RemarkVO remarkVO = new RemarkVO();
					remarkVO.setCode(remarkArray.getJSONObject(j).getInt("code"));
					remarkVO.setShortDescription(remarkArray.getJSONObject(j).getString("shortDescription"));
					remarkVO.setFullDescription(remarkArray.getJSONObject(j).getString("fullDescription"));
					remarkVO.setIncluded(remarkArray.getJSONObject(j).getBoolean("isIncluded"));
					remarkVO.setPrice(remarkArray.getJSONObject(j).getDouble("price"));
					remarkVO.setDefault(remarkArray.getJSONObject(j).getBoolean("isDefault"));

					remarkList.add(remarkVO);
				}

				vo.setRemarkList(remarkList);

				itemList.add(vo);
			}

			DB.saveRequest(ip, port, databaseName, databaseUser, databasePassword, itemList, cardId, entityId, userId, isCriteriaIndividual, transactionId, clientName, rg, quantityPeople);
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
