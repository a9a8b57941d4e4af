/*
 * Serializable bean for one orderable item: identity and descriptions, price and quantity, remarks
 * with their text and added price, fraction and composition data, a list of ProductQuestionVO,
 * combo markers and group-caster data. The two long constructors fill different subsets of fields,
 * and the no-arg constructor only creates an empty remark list, so which fields are set depends on
 * the constructor used. Accessors read and write fields directly without copying lists or maps.
 */
package obvitia.br.infoluckmobile.vo;

import obvitia.br.infoluckserver.vo.ProductQuestionVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemVO implements Serializable {

	private final static long serialVersionUID = 1L;

	private int code;
	private String codeFind;
	private String shortDescription;
	private String fullDescription;
	private double price;
	private List<RemarkVO> remarkList;
	/**
	 * Starts as an empty string, not null, for instances built with the no-arg constructor; both
	 * full constructors overwrite it with whatever is passed, including null.
	 */
	private String remarkDescription = "";
	private int iconCode;
	private double quantity;
	/**
	 * Defaults to 0.0; both full constructors replace it with their argument.
	 */
	private double remarkPrice = 0.0;
	private boolean isHalf;
	/**
	 * Set only by the first full constructor or the setter; the second constructor leaves it at 0.
	 */
	private long fractionalGroupId;	
	/**
	 * No constructor sets this, so it stays false until setIsFraction is called; the same holds
	 * for isHalf.
	 */
	private boolean isFraction;
	private List<ProductQuestionVO> productQuestionVOList;
	private boolean isCombo;
	private boolean isDependencyCombo;
	private String tokenCombo;
	
	/**composição**/
	private boolean isComposition;
	/**
	 * Never initialised here, so getCompositionItems returns null until setCompositionItems is
	 * called.
	 */
	private Map<Integer, Integer> compositionItems;

	/**composição**/
	private int compositionQuantity;
	
	/**
	 * This field, isGroupCaster and codeGroupCaster are set only by the second full constructor;
	 * the first leaves them false or 0.
	 */
	private boolean isSplitQuantity;
	
	private boolean isGroupCaster;
	
	private int codeGroupCaster;

    

	public String getTokenCombo() {
		return tokenCombo;
	}

	public void setTokenCombo(String tokenCombo) {
		this.tokenCombo = tokenCombo;
	}

	/**
	 * The combo flags and tokenCombo are set by both full constructors and left false or null by
	 * the no-arg one.
	 */
	public boolean isCombo() {
		return isCombo;
	}

	public void setCombo(boolean combo) {
		isCombo = combo;
	}

	public boolean isDependencyCombo() {
		return isDependencyCombo;
	}

	public void setDependencyCombo(boolean dependencyCombo) {
		isDependencyCombo = dependencyCombo;
	}

	/**
	 * Only remarkList is created; every other reference field, such as productQuestionVOList and
	 * tokenCombo, stays null.
	 */
	public ItemVO() {
		remarkList = new ArrayList<RemarkVO>();
	}

	/**
	 * Covers fraction data: it sets fractionalGroupId but leaves isComposition,
	 * compositionQuantity, isSplitQuantity, isGroupCaster and codeGroupCaster at their defaults.
	 * remarkList and productQuestionVOList are stored as given, so the caller's lists stay shared
	 * with this object.
	 */
	public ItemVO(int code, String shortDescription, String fullDescription,
			double price, List<RemarkVO> remarkList,
			String remarkDescription, int iconCode,
			double quantity, String codeFind, double remarkPrice, long fractionalGroupId,
				  List<ProductQuestionVO> productQuestionVOList, boolean isCombo, boolean isDependencyCombo, String tokenCombo) {
		this.code = code;
		this.codeFind = codeFind;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.price = price;
		this.remarkList = remarkList;
		this.remarkDescription = remarkDescription;
		this.iconCode = iconCode;
		this.quantity = quantity;
		this.remarkPrice = remarkPrice;
		this.fractionalGroupId = fractionalGroupId;
		this.productQuestionVOList = productQuestionVOList;
		this.isCombo = isCombo;
		this.isDependencyCombo = isDependencyCombo;
		this.tokenCombo = tokenCombo;
	}
	
	/**
	 * Covers composition and group-caster data instead of fractionalGroupId, which stays 0; as
	 * with the first constructor, the list arguments are kept by reference.
	 */
	public ItemVO(int code, String shortDescription, String fullDescription,
			double price, List<RemarkVO> remarkList,
			String remarkDescription, int iconCode,
			double quantity, String codeFind, double remarkPrice, boolean isComposition,
				  int compositionQuantity, boolean isSplitQuantity, boolean isGroupCaster, int codeGroupCaster,
				  List<ProductQuestionVO> productQuestionVOList, boolean isCombo, boolean isDependencyCombo, String tokenCombo) {
		this.code = code;
		this.codeFind = codeFind;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.price = price;
		this.remarkList = remarkList;
		this.remarkDescription = remarkDescription;
		this.iconCode = iconCode;
		this.quantity = quantity;
		this.remarkPrice = remarkPrice;
		this.isComposition = isComposition;
		this.compositionQuantity = compositionQuantity;
		this.isSplitQuantity = isSplitQuantity;
		this.isGroupCaster = isGroupCaster;
		this.codeGroupCaster = codeGroupCaster;
		this.productQuestionVOList = productQuestionVOList;
		this.isCombo = isCombo;
		this.isDependencyCombo = isDependencyCombo;
		this.tokenCombo = tokenCombo;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public String getCodeFind() {
		return codeFind;
	}

	public void setCodeFind(String codeFind) {
		this.codeFind = codeFind;
	}

	public final String getShortDescription() {
		return shortDescription;
	}

	public final void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public final String getFullDescription() {
		return fullDescription;
	}

	public final void setFullDescription(String description) {
		this.fullDescription = description;
	}

	public final double getPrice() {
		return price;
	}

	public final void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Returns the live list, so adding remarks through it changes this item.
	 */
	public final List<RemarkVO> getRemarkList() {
		return remarkList;
	}

	public final void setRemarkList(List<RemarkVO> remarkList) {
		this.remarkList = remarkList;
	}

	public String getRemarkDescription() {
		return remarkDescription;
	}

	public void setRemarkDescription(String remarkDescription) {
		this.remarkDescription = remarkDescription;
	}

	public int getIconCode() {
		return iconCode;
	}

	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getRemarkPrice() {
		return remarkPrice;
	}

	public void setRemarkPrice(double remarkPrice) {
		this.remarkPrice = remarkPrice;
	}

	public boolean isHalf() {
		return isHalf;
	}

	public void setHalf(boolean isHalf) {
		this.isHalf = isHalf;
	}

	public long getFractionalGroupId() {
		return fractionalGroupId;
	}

	public void setFractionalGroupId(long fractionalGroupId) {
		this.fractionalGroupId = fractionalGroupId;
	}

	public Map<Integer, Integer> getCompositionItems() {
		return compositionItems;
	}

	public void setCompositionItems(Map<Integer, Integer> compositionItems) {
		this.compositionItems = compositionItems;
	}
	
	public boolean isComposition() {
		return isComposition;
	}

	public void setComposition(boolean isComposition) {
		this.isComposition = isComposition;
	}
	
	public int getCompositionQuantity() {
		return compositionQuantity;
	}

	public void setCompositionQuantity(int compositionQuantity) {
		this.compositionQuantity = compositionQuantity;
	}

	public boolean isSplitQuantity() {
		return isSplitQuantity;
	}

	public void setSplitQuantity(boolean isSplitQuantity) {
		this.isSplitQuantity = isSplitQuantity;
	}
	
	/**
	 * Uses the getIsX and setIsX naming, unlike the isX form used for isCombo or isSplitQuantity.
	 */
	public boolean getIsGroupCaster() {
		return isGroupCaster;
	}

	public void setIsGroupCaster(boolean isGroupCaster) {
		this.isGroupCaster = isGroupCaster;
	}
	
	public int getCodeGroupCaster() {
		return codeGroupCaster;
	}

	public void setCodeGroupCaster(int codeGroupCaster) {
		this.codeGroupCaster = codeGroupCaster;
	}

	public boolean getIsFraction() {
		return isFraction;
	}

	public void setIsFraction(boolean isFraction) {
		this.isFraction = isFraction;
	}

	public List<ProductQuestionVO> getProductQuestionVOList() {
		return productQuestionVOList;
	}

	public void setProductQuestionVOList(List<ProductQuestionVO> productQuestionVOList) {
		this.productQuestionVOList = productQuestionVOList;
	}


}
