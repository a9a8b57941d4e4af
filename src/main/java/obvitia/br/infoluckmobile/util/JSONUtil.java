/*
 * Converts between the app's value objects and JSON. serializeObject writes any object through
 * Gson. Each deserialize method wraps its input as {"root": input}, reads the root array with
 * org.json and builds one VO per element by copying named fields. The methods are static and share
 * no state. On failure, deserializeGroupList logs and returns an empty list, while the others
 * return the entries built before the failing element. Some optional fields fall back through
 * inner catches.
 */
package obvitia.br.infoluckmobile.util;

import android.util.Log;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.GroupVO;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckmobile.vo.TransferCardVO;
import obvitia.br.infoluckmobile.vo.TransferItemVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;
import obvitia.br.infoluckserver.vo.QuestionsAnswersVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * A new Gson is built on every call, and a null argument yields the text "null".
	 */
	public static String serializeObject(Object object) {
		Gson gson = new Gson();
		return (gson.toJson(object));
	}

	/**
	 * Builds the full tree: groups, their items with the composition map and remarks, and each
	 * item's product questions with their answers. Any required field missing from a group, item
	 * or remark ends the whole parse.
	 */
	public static List<GroupVO> deserializeGroupList(String jsonString) {

		List<GroupVO> groupList;

		try {
			groupList = new ArrayList<GroupVO>();
			// Wrapping lets a bare array such as [{"code":1}] parse as a JSONObject. Input that is
			// not an array, or null (which concatenates to {"root":null}), makes getJSONArray
			// throw, and the result is an empty list.
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			JSONArray groupsArray = jObject.getJSONArray("root");

			// Each field re-reads getJSONObject(k). The get calls throw JSONException when a key
			// is missing or cannot be converted, which jumps straight to the outer catch.
			for (int k = 0; k < groupsArray.length(); k++) {
				GroupVO groupVO = new GroupVO();

				groupVO.setCode(groupsArray.getJSONObject(k).getInt("code"));
				groupVO.setShortDescription(groupsArray.getJSONObject(k).getString("shortDescription"));
				groupVO.setFullDescription(groupsArray.getJSONObject(k).getString("fullDescription"));
				groupVO.setIconCode(groupsArray.getJSONObject(k).getInt("iconCode"));
				groupVO.setCaster(groupsArray.getJSONObject(k).getBoolean("caster"));

				List<ItemVO> itemList = new ArrayList<ItemVO>();
				JSONArray itemsArray = groupsArray.getJSONObject(k).getJSONArray("itemList");

				for (int i = 0; i < itemsArray.length(); i++) {

					ItemVO itemVO = new ItemVO();
					itemVO.setCode(itemsArray.getJSONObject(i).getInt("code"));
					itemVO.setCodeFind(itemsArray.getJSONObject(i).getString("codeFind"));
					itemVO.setShortDescription(itemsArray.getJSONObject(i).getString("shortDescription"));
					itemVO.setFullDescription(itemsArray.getJSONObject(i).getString("fullDescription"));
					itemVO.setPrice(itemsArray.getJSONObject(i).getDouble("price"));
					itemVO.setIconCode(itemsArray.getJSONObject(i).getInt("iconCode"));
					itemVO.setHalf(itemsArray.getJSONObject(i).getBoolean("isHalf"));
					itemVO.setComposition(itemsArray.getJSONObject(i).getBoolean("isComposition"));
					itemVO.setCompositionQuantity(itemsArray.getJSONObject(i).getInt("compositionQuantity"));
					itemVO.setSplitQuantity(itemsArray.getJSONObject(i).getBoolean("isSplitQuantity"));
					// Both group-caster keys are required here.
					itemVO.setCodeGroupCaster(itemsArray.getJSONObject(i).getInt("codeGroupCaster"));
					itemVO.setIsGroupCaster(itemsArray.getJSONObject(i).getBoolean("isGroupCaster"));
					itemVO.setIsFraction(itemsArray.getJSONObject(i).getBoolean("isFraction"));

					// getJSONObject throws rather than returning null when "compositionItems" is
					// absent or not an object, so every item must carry the object, even an empty
					// {}.
					JSONObject compositionObj = itemsArray.getJSONObject(i).getJSONObject("compositionItems");

					Map<Integer, Integer> compositionItems = new HashMap<Integer, Integer>();

					if (compositionObj != null) {
						Iterator<String> keys = compositionObj.keys();

						while (keys.hasNext()) {
							String key = keys.next();
							// The cast succeeds only when org.json parsed the value as an Integer.
							// Any other value type throws ClassCastException, which none of the
							// JSONException handlers catch.
							Integer value = (Integer) compositionObj.get(key);
							// Keys must be decimal integers as text: {"12":3} becomes 12 mapped to
							// 3. A non-numeric key throws NumberFormatException, which is not
							// caught here either.
							compositionItems.put(Integer.valueOf(key), value);
						}
					}
					itemVO.setCompositionItems(compositionItems);

					List<RemarkVO> remarkList = new ArrayList<RemarkVO>();
					// Unlike productQuestionList, remarkList is required, and its absence aborts
					// the whole group list.
					JSONArray remarkArray = itemsArray.getJSONObject(i).getJSONArray("remarkList");

					for (int j = 0; j < remarkArray.length(); j++) {
						RemarkVO remarkVO = new RemarkVO();
						remarkVO.setCode(remarkArray.getJSONObject(j).getInt("code"));
						remarkVO.setShortDescription(remarkArray.getJSONObject(j).getString("shortDescription"));
						remarkVO.setFullDescription(remarkArray.getJSONObject(j).getString("fullDescription"));
						remarkVO.setIncluded(remarkArray.getJSONObject(j).getBoolean("isIncluded"));
						remarkVO.setPrice(remarkArray.getJSONObject(j).getDouble("price"));
						remarkVO.setDefault(remarkArray.getJSONObject(j).getBoolean("isDefault"));
						remarkList.add(remarkVO);
					}

					itemVO.setRemarkList(remarkList);

					List<ProductQuestionVO> productQuestionVOList = new ArrayList<ProductQuestionVO>();
					
					// Product questions are optional. A missing "productQuestionList" or a bad
					// field inside it is only logged, and setProductQuestionVOList is never called
					// for that item, so questions parsed before the error are dropped. The item
					// itself is still kept.
					try {
						JSONArray itemsArrayProductQuestion = itemsArray.getJSONObject(i).getJSONArray("productQuestionList");
						
						for (int pQ = 0; pQ < itemsArrayProductQuestion.length(); pQ++) {
							ProductQuestionVO productQuestionVO = new ProductQuestionVO();
							productQuestionVO.setCode(itemsArrayProductQuestion.getJSONObject(pQ).getInt("code"));
							productQuestionVO.setIdQuestion(itemsArrayProductQuestion.getJSONObject(pQ).getInt("idQuestion"));	
							productQuestionVO.setOrder(itemsArrayProductQuestion.getJSONObject(pQ).getInt("order"));
							
							JSONArray itemsArrayQuestionsAnswers = itemsArrayProductQuestion.getJSONObject(pQ).getJSONArray("questionsAnswersVOList");
							List<QuestionsAnswersVO> questionsAnswersVOList = new ArrayList<QuestionsAnswersVO>();
							
							for(int pA = 0; pA < itemsArrayQuestionsAnswers.length(); pA++){
								QuestionsAnswersVO questionsAnswersVO = new QuestionsAnswersVO();
								
								questionsAnswersVO.setAnswerMax(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("answerMax"));															
								questionsAnswersVO.setAnswerMin(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("answerMin"));
								questionsAnswersVO.setCodeAnswer(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("codeAnswer"));
								questionsAnswersVO.setDescription(itemsArrayQuestionsAnswers.getJSONObject(pA).getString("description"));
								questionsAnswersVO.setIdAnswer(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("idAnswer"));
								questionsAnswersVO.setIdQuestion(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("idQuestion"));
								questionsAnswersVO.setPrice(itemsArrayQuestionsAnswers.getJSONObject(pA).getDouble("price"));
								questionsAnswersVO.setRemark(itemsArrayQuestionsAnswers.getJSONObject(pA).getString("remark"));
								questionsAnswersVO.setType(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("type"));
								questionsAnswersVO.setIdRemark(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("idRemark"));
								questionsAnswersVO.setCode(itemsArrayQuestionsAnswers.getJSONObject(pA).getInt("code"));
								questionsAnswersVO.setShortDescription(itemsArrayQuestionsAnswers.getJSONObject(pA).getString("shortDescription"));
								questionsAnswersVO.setFullDescription(itemsArrayQuestionsAnswers.getJSONObject(pA).getString("fullDescription"));
								
								questionsAnswersVOList.add(questionsAnswersVO);
							}
							
							productQuestionVO.setQuestionsAnswersVOList(questionsAnswersVOList);
							
							productQuestionVOList.add(productQuestionVO);						
						} 
						// Reached only when every question and answer of the item parsed.
						itemVO.setProductQuestionVOList(productQuestionVOList);
					} catch (JSONException e) {
						Log.d("not questions answers", e.getMessage());
					}
					
					// The item is added whether or not its questions parsed.
					itemList.add(itemVO);
				}
				groupVO.setItemList(itemList);
				groupList.add(groupVO);
			}

		} catch (JSONException e) {
			// Any failure outside the question block discards the groups already built and returns
			// a fresh empty list instead of a partial one.
			Log.e("MOBILE", "Error" , e);
			groupList = new ArrayList<GroupVO>();
		}
		return groupList;
	}

	/**
	 * Reads id, name and closeCard (an int) for each officer. A failure stops at that element and
	 * returns the officers parsed before it, with nothing logged.
	 */
	public static List<OfficerVO> deserializeOfficerList(String jsonString) {

		JSONArray itemsArray;
		List<OfficerVO> officerList = new ArrayList<OfficerVO>();

		try {
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			itemsArray = jObject.getJSONArray("root");

			for (int i = 0; i < itemsArray.length(); i++) {
				OfficerVO officerVO = new OfficerVO();
				officerVO.setId(itemsArray.getJSONObject(i).getInt("id"));
				officerVO.setName(itemsArray.getJSONObject(i).getString("name"));
				officerVO.setCloseCard(itemsArray.getJSONObject(i).getInt("closeCard"));
				officerList.add(officerVO);
			}

		} catch (JSONException e) {
		}

		return officerList;
	}

	/**
	 * entityId does not come from the JSON; the same value is stamped onto every item in the list.
	 */
	public static List<TransferItemVO> deserializeTransferItemList(String jsonString, Integer entityId) {

		JSONArray itemsArray;
		List<TransferItemVO> itemList = new ArrayList<TransferItemVO>();

		try {
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			itemsArray = jObject.getJSONArray("root");

			for (int i = 0; i < itemsArray.length(); i++) {
				TransferItemVO itemVO = new TransferItemVO();
				itemVO.setAtendItemId(itemsArray.getJSONObject(i).getInt("atendItemId"));
				itemVO.setCode(itemsArray.getJSONObject(i).getInt("code"));
				itemVO.setShortDescription(itemsArray.getJSONObject(i).getString("shortDescription"));
				itemVO.setPrice(itemsArray.getJSONObject(i).getDouble("price"));
				itemVO.setCardId(itemsArray.getJSONObject(i).getInt("cardId"));
				itemVO.setUsername(itemsArray.getJSONObject(i).getString("username"));
				itemVO.setPriceUnit(itemsArray.getJSONObject(i).getDouble("priceUnit"));
				itemVO.setQuantity(itemsArray.getJSONObject(i).getDouble("quantity"));
				itemVO.setTypeProductService(itemsArray.getJSONObject(i).getString("typeProductService"));
				itemVO.setEntityId(entityId);
				// hour is the only optional key here. It is read just when present, so setHour is
				// never called for items without it.
				if (itemsArray.getJSONObject(i).has("hour")) {
					itemVO.setHour(itemsArray.getJSONObject(i).getString("hour"));
				}

				itemList.add(itemVO);
				
			}

		} catch (JSONException e) {
		}

		return itemList;
	}

	/**
	 * Reads only atendItemId, code and shortDescription for each card, and an error returns the
	 * cards built so far.
	 */
	public static List<TransferCardVO> deserializeTransferCardList(String jsonString) {

		JSONArray itemsArray;
		List<TransferCardVO> cardList = new ArrayList<TransferCardVO>();

		try {
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			itemsArray = jObject.getJSONArray("root");

			for (int i = 0; i < itemsArray.length(); i++) {
				TransferCardVO cardVO = new TransferCardVO();
				cardVO.setAtendItemId(itemsArray.getJSONObject(i).getInt("atendItemId"));
				cardVO.setCode(itemsArray.getJSONObject(i).getInt("code"));
				cardVO.setShortDescription(itemsArray.getJSONObject(i).getString("shortDescription"));
				
				cardList.add(cardVO);
			}

		} catch (JSONException e) {
		}

		return cardList;
	}

	/**
	 * Each entry needs atendId, idCard and totalPrice. A missing one ends parsing there and
	 * returns the earlier entries.
	 */
	public static List<PayCardVO> deserializePayCardList(String jsonString) {

		JSONArray itemsArray;
		List<PayCardVO> payCardList = new ArrayList<PayCardVO>();

		try {
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			itemsArray = jObject.getJSONArray("root");

			for (int i = 0; i < itemsArray.length(); i++) {
				PayCardVO payCardVO = new PayCardVO();
				payCardVO.setAtendId(itemsArray.getJSONObject(i).getInt("atendId"));
				payCardVO.setIdCard(itemsArray.getJSONObject(i).getInt("idCard"));
				payCardVO.setTotalPrice(itemsArray.getJSONObject(i).getDouble("totalPrice"));
				payCardList.add(payCardVO);
			}

		} catch (JSONException e) {
		}

		return payCardList;
	}

	public static List<ConditionPaymentVO> deserializeConditionPaymentList(String jsonString) {
		
		JSONArray itemsArray;
		List<ConditionPaymentVO> listConditionsPayment = new ArrayList<ConditionPaymentVO>();

		try {
			JSONObject jObject = new JSONObject("{\"root\":" + jsonString + "}");
			itemsArray = jObject.getJSONArray("root");
			for(int i=0;i<itemsArray.length(); i++){
				
				ConditionPaymentVO condPaymentVO = new ConditionPaymentVO();
				// These four keys are required, and missing any ends the loop, keeping only the
				// earlier conditions.
				condPaymentVO.setId_payment(itemsArray.getJSONObject(i).getInt("id_payment"));
				condPaymentVO.setDescription_payment(itemsArray.getJSONObject(i).getString("description_payment"));
				condPaymentVO.setNatureza(itemsArray.getJSONObject(i).getInt("natureza"));
				condPaymentVO.setTransaction_xpay(itemsArray.getJSONObject(i).getBoolean("transaction_xpay"));
				
				// The flag records whether creditType was read; when it was not, creditType
				// becomes an empty string. paymentType below gets the same fallback directly in
				// its catch.
				boolean failed;
				try{
					condPaymentVO.setCreditType(itemsArray.getJSONObject(i).getString("creditType"));
					failed = false;
				}catch (JSONException e) {
					failed = true;
				}
				
				if(failed)
					condPaymentVO.setCreditType("");
				
				try{
					condPaymentVO.setPaymentType(itemsArray.getJSONObject(i).getString("paymentType"));
				}catch (JSONException e) {
					condPaymentVO.setPaymentType("");
				}
					
				listConditionsPayment.add(condPaymentVO);
			}
		} catch (JSONException e) {								
		}
		
		return listConditionsPayment;
	}
	
	/**
	 * Fills only code and remarkList on each ItemVO and leaves the other fields unset.
	 */
	public static List<ItemVO> deserializeItemsRemark(String jsonString) {

		List<ItemVO> itemsList = new ArrayList<ItemVO>();

		try {
			
			JSONArray itemsRemark = new JSONObject("{\"root\":" + jsonString + "}").getJSONArray("root");
			
			for (int i = 0; i < itemsRemark.length(); i++) {
				ItemVO itemVO = new ItemVO();
				itemVO.setCode(itemsRemark.getJSONObject(i).getInt("code"));
		
				List<RemarkVO> remarkList = new ArrayList<RemarkVO>();
				JSONArray remarkArray = itemsRemark.getJSONObject(i).getJSONArray("remarkList");
				
				for (int j = 0; j < remarkArray.length(); j++) {
					RemarkVO remarkVO = new RemarkVO();
					remarkVO.setCode(remarkArray.getJSONObject(j).getInt("code"));
					remarkVO.setShortDescription(remarkArray.getJSONObject(j).getString("shortDescription"));
					remarkVO.setFullDescription(remarkArray.getJSONObject(j).getString("fullDescription"));
					remarkVO.setIncluded(remarkArray.getJSONObject(j).getBoolean("isIncluded"));
					remarkVO.setPrice(remarkArray.getJSONObject(j).getDouble("price"));
					remarkVO.setDefault(remarkArray.getJSONObject(j).getBoolean("isDefault"));
					remarkList.add(remarkVO);
				}

				itemVO.setRemarkList(remarkList);
					
				itemsList.add(itemVO);				
			}
		} catch (JSONException e) {
			// Unlike the group parser, a failure here keeps the items added before it. The log tag
			// is the same one the question handler above uses.
			Log.d("not questions answers", e.getMessage());
		}
		return itemsList;
	}
	
}
