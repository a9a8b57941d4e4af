/*
 * Holds an item's codes, descriptions, price, icon, its half, composition, split-quantity,
 * group-caster and fraction flags, and its product question list. It is a Serializable bean with
 * plain getters and setters and no validation or logic.
 */
package obvitia.br.infoluckmobile.model.bean;

import obvitia.br.infoluckserver.vo.ProductQuestionVO;

import java.io.Serializable;
import java.util.List;

/**
 * Because the class is Serializable, every ProductQuestionVO in the list must also be serializable
 * when an Item is written out.
 */
public class Item implements Serializable {

	/**
	 * Streams written under a different serialVersionUID fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;
	private int code;
	private String codeFind;
	private String shortDescription;
	private String fullDescription;
	private double price;
	private int iconCode;
	private boolean isHalf;
	private boolean isComposition;
	private int compositionQuantity;
	private boolean isSplitQuantity;
	/**
	 * Quantity is not a constructor argument, so it stays 0.0 until setQuantity is called.
	 */
	private double quantity;
	private boolean isGroupCaster;
	/**
	 * This field is read and written through getIdGroupCaster/setIdGroupCaster and the
	 * constructor's idGroupCaster argument, not under its own name.
	 */
	private int codeGroupCaster;
	private boolean isFraction;
	/**
	 * The constructor and the setter assign the list as given, so the caller and this item share
	 * one list object.
	 */
	private List<ProductQuestionVO> productQuestionList;

	/**
	 * Leaves every field at its default: 0, 0.0, false or null.
	 */
	public Item() {

	}

	/**
	 * Sets every field except quantity. codeFind comes after iconCode in the argument list even
	 * though it is stored second.
	 */
	public Item(int code, String shortDescription, String fullDescription,
			double price, int iconCode,
			String codeFind, boolean isHalf, boolean isComposition,
			int compositionQuantity, boolean isSplitQuantity, boolean isGroupCaster, int idGroupCaster, boolean isFraction, List<ProductQuestionVO> productQuestionList) {
		super();
		this.code = code;
		this.codeFind = codeFind;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.price = price;
		this.iconCode = iconCode;
		this.isHalf = isHalf;
		this.isComposition = isComposition;
		this.compositionQuantity = compositionQuantity;
		this.isSplitQuantity = isSplitQuantity;
		this.isGroupCaster = isGroupCaster;
		this.codeGroupCaster = idGroupCaster;
		this.isFraction = isFraction;
		this.productQuestionList = productQuestionList;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getCodeFind() {
		return codeFind;
	}

	public void setCodeFind(String codeFind) {
		this.codeFind = codeFind;
	}

	/**
	 * Declared final, like the other description and price accessors, so subclasses cannot
	 * override them.
	 */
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

	public int getIconCode() {
		return iconCode;
	}

	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	public boolean isHalf() {
		return isHalf;
	}

	public void setHalf(boolean isHalf) {
		this.isHalf = isHalf;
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

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	/**
	 * The group-caster and fraction getters use a get prefix, while half, composition and split
	 * quantity use is.
	 */
	public boolean getIsGroupCaster() {
		return isGroupCaster;
	}

	public void setIsGroupCaster(boolean isGroupCaster) {
		this.isGroupCaster = isGroupCaster;
	}

	public int getIdGroupCaster() {
		return codeGroupCaster;
	}

	public void setIdGroupCaster(int idGroupCaster) {
		this.codeGroupCaster = idGroupCaster;
	}

	public boolean getIsFraction() {
		return isFraction;
	}

	public void setIsFraction(boolean isFraction) {
		this.isFraction = isFraction;
	}

	public List<ProductQuestionVO> getProductQuestionList() {
		return productQuestionList;
	}

	public void setProductQuestionList(
			List<ProductQuestionVO> productQuestionList) {
		this.productQuestionList = productQuestionList;
	}

}
