/*
 * A serializable value bean describing an item. It carries codes, short and full descriptions,
 * price, quantity, an icon code, and flags for half, composition, split quantity, group caster and
 * fraction, each exposed through getters and setters. Implementing Serializable lets it travel
 * inside Android intents and bundles.
 */
package obvitia.br.infoluckmobile.bean;

import java.io.Serializable;

public class Item implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private int code;
	private String codeFind;
	private String shortDescription;
	private String fullDescription;
	private double price;
	/**
	 * Neither constructor sets quantity, so it starts at 0.0 until setQuantity is called.
	 */
	private double quantity;
	private int iconCode;
	private boolean isHalf;
	private boolean isComposition;
	private int compositionQuantity;
	private boolean isSplitQuantity;
	private boolean isGroupCaster;
	/**
	 * This field is read and written through getIdGroupCaster and setIdGroupCaster, and its
	 * constructor argument is named idGroupCaster.
	 */
	private int codeGroupCaster;
	private boolean isFraction;

	/**
	 * Leaves every field at its Java default: numbers 0, booleans false, strings null.
	 */
	public Item()
	{
	}
	
	/**
	 * The arguments do not follow field order: iconCode comes before codeFind, and quantity is not
	 * taken.
	 */
	public Item(int code, String shortDescription, String fullDescription, double price, int iconCode, String codeFind, boolean isHalf, boolean isComposition, int compositionQuantity, boolean isSplitQuantity, boolean isGroupCaster, int idGroupCaster, boolean isFraction)
	{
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
	}
	
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getCodeFind()
	{
		return codeFind;
	}

	public void setCodeFind(String codeFind)
	{
		this.codeFind = codeFind;
	}
	
	/**
	 * The description and price accessors are final, so subclasses cannot override them, unlike
	 * the other accessors.
	 */
	public final String getShortDescription() 
	{
		return shortDescription;
	}

	public final void setShortDescription(String shortDescription) 
	{
		this.shortDescription = shortDescription;
	}
	
	public final String getFullDescription() 
	{
		return fullDescription;
	}

	public final void setFullDescription(String description) 
	{
		this.fullDescription = description;
	}
	
	public final double getPrice() 
	{
		return price;
	}

	public final void setPrice(double price) 
	{
		this.price = price;
	}

	public int getIconCode()
	{
		return iconCode;
	}

	public void setIconCode(int iconCode)
	{
		this.iconCode = iconCode;
	}

	public boolean isHalf() 
	{
		return isHalf;
	}

	public void setHalf(boolean isHalf)
	{
		this.isHalf = isHalf;
	}

	public boolean isComposition() 
	{
		return isComposition;
	}

	public void setComposition(boolean isComposition)
	{
		this.isComposition = isComposition;
	}

	public int getCompositionQuantity() 
	{
		return compositionQuantity;
	}

	public void setCompositionQuantity(int compositionQuantity) 
	{
		this.compositionQuantity = compositionQuantity;
	}

	public boolean isSplitQuantity() 
	{
		return isSplitQuantity;
	}

	public void setSplitQuantity(boolean isSplitQuantity) 
	{
		this.isSplitQuantity = isSplitQuantity;
	}
	
	public double getQuantity() 
	{
		return quantity;
	}
	
	public void setQuantity(double quantity) 
	{
		this.quantity = quantity;
	}

	/**
	 * These two boolean accessors use the getIs and setIs prefix instead of the is and set form
	 * used by the other flags.
	 */
	public boolean getIsGroupCaster() 
	{
		return isGroupCaster;
	}
	
	public void setIsGroupCaster(boolean isGroupCaster) 
	{
		this.isGroupCaster = isGroupCaster;
	}
	
	public int getIdGroupCaster() 
	{
		return codeGroupCaster;
	}
	
	public void setIdGroupCaster(int idGroupCaster) 
	{
		this.codeGroupCaster = idGroupCaster;
	}
	
	public boolean getIsFraction() 
	{
		return isFraction;
	}
	
	public void setIsFraction(boolean isFraction) 
	{
		this.isFraction = isFraction;
	}
}
