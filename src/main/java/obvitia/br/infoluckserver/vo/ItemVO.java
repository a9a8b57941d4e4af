package obvitia.br.infoluckserver.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Produto do cardapio
 */
public class ItemVO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int code;
	private String codeFind;
	private String shortDescription;
	private String fullDescription;
	private double price;
	private List<RemarkVO> remarkList;
	private List<RemarkVO> originalRemarkList;
	private int iconCode;	
	private double quantity;
	private String remarkDescription;
	private double remarkPrice = 0;
	private boolean isHalf;	
	private long fractionalGroupId;
	private Map<Integer, Integer> compositionItems;
	private boolean isComposition;
	private int compositionQuantity;
	private boolean isSplitQuantity;
	private boolean isServiceTax;
	
	private int codeGroupCaster;
	private boolean isGroupCaster;
	private boolean isFraction;

	private boolean isCombo;
	private boolean isDependencyCombo;
	private String tokenCombo;

	private List<ProductQuestionVO> productQuestionList;
	
	public ItemVO() {
		
	}
	
	/**
	 * 
	 * @param code
	 * @param shortDescription
	 * @param fullDescription
	 * @param price
	 * @param remarkList
	 * @param originalRemarkList
	 * @param iconCode
	 * @param codeFind
	 * @param remarkPrice
	 */
	public ItemVO(final int code, final String shortDescription, final String fullDescription, final double price, final List<RemarkVO> remarkList, final List<RemarkVO> originalRemarkList, final int iconCode, final String codeFind, final double remarkPrice) {
		this.code = code;
		this.codeFind = codeFind;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.price = price;
		this.remarkList = remarkList;
		this.originalRemarkList = originalRemarkList;
		this.iconCode = iconCode;
		this.remarkPrice = remarkPrice;
	}	
	
	/**
	 * 
	 * @param code
	 * @param shortDescription
	 * @param fullDescription
	 * @param price
	 * @param remarkList
	 * @param originalRemarkList
	 * @param iconCode
	 * @param codeFind
	 * @param remarkPrice
	 * @param fractionalGroupId
	 */
	public ItemVO(final int code, final String shortDescription, final String fullDescription, final double price, final List<RemarkVO> remarkList, final List<RemarkVO> originalRemarkList, final int iconCode, final String codeFind, final double remarkPrice, final long fractionalGroupId) {
		this.code = code;
		this.codeFind = codeFind;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.price = price;
		this.remarkList = remarkList;
		this.originalRemarkList = originalRemarkList;
		this.iconCode = iconCode;
		this.remarkPrice = remarkPrice;
		this.fractionalGroupId = fractionalGroupId;		
	}	
	
	/**
	 * @return the code
	 */
	public final int getCode() {
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public final void setCode(int code) {
		this.code = code;
	}

	/**
	 * @return the codeFind
	 */
	public String getCodeFind() {
		return codeFind;
	}

	/**
	 * @param codeFind the codeFind to set
	 */
	public void setCodeFind(String codeFind) {
		this.codeFind = codeFind;
	}

	/**
	 * @return the shortDescription
	 */
	public final String getShortDescription() {
		return shortDescription;
	}
	
	/**
	 * @param shortDescription the shortDescription to set
	 */
	public final void setShortDescription(final String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	/**
	 * @return the fullDescription
	 */
	public final String getFullDescription() {
		return fullDescription;
	}
	
	/**
	 * @param description the fullDescription to set
	 */
	public final void setFullDescription(final String description) {
		this.fullDescription = description;
	}
	
	/**
	 * @return the price
	 */
	public final double getPrice() {
		return price;
	}
	
	/**
	 * @param price the price to set
	 */
	public final void setPrice(final double price) {
		this.price = price;
	}
	
	/**
	 * @return the remarkList
	 */
	public final List<RemarkVO> getRemarkList() {
		return remarkList;
	}
	
	/**
	 * @param remarkList the remarkList to set
	 */
	public final void setRemarkList(List<RemarkVO> remarkList) {
		this.remarkList = remarkList;
	}

	/**
	 * @return the originalRemarkList
	 */
	public List<RemarkVO> getOriginalRemarkList() {
		return originalRemarkList;
	}

	/**
	 * @param originalRemarkList the originalRemarkList to set
	 */
	public void setOriginalRemarkList(List<RemarkVO> originalRemarkList) {
		this.originalRemarkList = originalRemarkList;
	}

	/**
	 * @return the remarkDescription
	 */
	public String getRemarkDescription() {
		return remarkDescription;
	}

	/**
	 * @param remarkDescription the remarkDescription to set
	 */
	public void setRemarkDescription(String remarkDescription) {
		this.remarkDescription = remarkDescription;
	}

	/**
	 * @return the iconCode
	 */
	public int getIconCode() {
		return iconCode;
	}

	/**
	 * @param iconCode the iconCode to set
	 */
	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity() {
		return quantity;
	}

	/**
	 * @param quantity the quantity to set
	 */
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the remarkPrice
	 */
	public double getRemarkPrice() {
		return remarkPrice;
	}

	/**
	 * @param remarkPrice the remarkPrice to set
	 */
	public void setRemarkPrice(double remarkPrice) {
		this.remarkPrice = remarkPrice;
	}

	/**
	 * @return the isHalf
	 */
	public boolean isHalf() {
		return isHalf;
	}

	/**
	 * @param isHalf the isHalf to set
	 */
	public void setHalf(boolean isHalf) {
		this.isHalf = isHalf;
	}

	/**
	 * @return the fractionalGroupId
	 */
	public long getFractionalGroupId() {
		return fractionalGroupId;
	}

	/**
	 * @param fractionalGroupId the fractionalGroupId to set
	 */
	public void setFractionalGroupId(long fractionalGroupId) {
		this.fractionalGroupId = fractionalGroupId;
	}

	/**
	 * @return the compositionItems
	 */
	public Map<Integer, Integer> getCompositionItems() {
		return compositionItems;
	}

	/**
	 * @param compositionItems the compositionItems to set
	 */
	public void setCompositionItems(Map<Integer, Integer> compositionItems) {
		this.compositionItems = compositionItems;
	}

	/**
	 * @return the isComposition
	 */
	public boolean isComposition() {
		return isComposition;
	}

	/**
	 * @param isComposition the isComposition to set
	 */
	public void setComposition(boolean isComposition) {
		this.isComposition = isComposition;
	}

	/**
	 * @return the compositionQuantity
	 */
	public int getCompositionQuantity() {
		return compositionQuantity;
	}

	/**
	 * @param compositionQuantity the compositionQuantity to set
	 */
	public void setCompositionQuantity(int compositionQuantity) {
		this.compositionQuantity = compositionQuantity;
	}

	/**
	 * @return the isSplitQuantity
	 */
	public boolean isSplitQuantity() {
		return isSplitQuantity;
	}

	/**
	 * @param isSplitQuantity the isSplitQuantity to set
	 */
	public void setSplitQuantity(boolean isSplitQuantity) {
		this.isSplitQuantity = isSplitQuantity;
	}

	/**
	 * @return the isServiceTax
	 */
	public boolean isServiceTax() {
		return isServiceTax;
	}

	/**
	 * @param isServiceTax the isServiceTax to set
	 */
	public void setServiceTax(boolean isServiceTax) {
		this.isServiceTax = isServiceTax;
	}

	/**
	 * @return the codeGroupCaster
	 */
	public int getCodeGroupCaster() {
		return codeGroupCaster;
	}

	/**
	 * @param codeGroupCaster the codeGroupCaster to set
	 */
	public void setCodeGroupCaster(int codeGroupCaster) {
		this.codeGroupCaster = codeGroupCaster;
	}

	/**
	 * @return the isGroupCaster
	 */
	public boolean getIsGroupCaster() {
		return isGroupCaster;
	}

	/**
	 * @param isGroupCaster the isGroupCaster to set
	 */
	public void setIsGroupCaster(boolean isGroupCaster) {
		this.isGroupCaster = isGroupCaster;
	}

	/**
	 * @return isFraction
	 */
	public boolean getIsFraction() {
		return isFraction;
	}

	/**
	 * @param isFraction the isFraction
	 */
	public void setIsFraction(boolean isFraction) {
		this.isFraction = isFraction;
	}

	public List<ProductQuestionVO> getProductQuestionList() {
		return productQuestionList;
	}

	public void setProductQuestionList(List<ProductQuestionVO> productQuestionList) {
		this.productQuestionList = productQuestionList;
	}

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

	public String getTokenCombo() {
		return tokenCombo;
	}

	public void setTokenCombo(String tokenCombo) {
		this.tokenCombo = tokenCombo;
	}
}
