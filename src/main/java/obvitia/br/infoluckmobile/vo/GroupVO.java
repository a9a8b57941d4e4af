/*
 * Serializable bean for a group of items: an int code, short and full descriptions, the list of
 * ItemVO it holds, an icon code and a caster flag. Accessors read and write fields directly, with
 * no copying or validation.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;
import java.util.List;

public class GroupVO implements Serializable{

	private final static long serialVersionUID = 1L;

	private int code;
	private String shortDescription;
	private String fullDescription;
	private List<ItemVO> itemList;
	private int iconCode;
	private boolean caster;
	
	public GroupVO(){}
	
	/**
	 * Keeps the caller's list reference, so later changes to that list show up through
	 * getItemList.
	 */
	public GroupVO(int code, String shortDescription, String fullDescription, List<ItemVO> itemList, int iconCode, boolean caster){
		this.code = code;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.itemList = itemList;
		this.iconCode = iconCode;
		this.caster = caster;
	}
	
	/**
	 * Code, description and item list accessors are final, so subclasses cannot override them.
	 */
	public final int getCode() {
		return code;
	}
	
	public final void setCode(int code) {
		this.code = code;
	}
	
	public final String getShortDescription() {
		return shortDescription;
	}
	
	public final void setShortDescription(String description) {
		shortDescription = description;
	}
	
	public final String getFullDescription(){
		return fullDescription;
	}
	
	public final void setFullDescription(String description){
		this.fullDescription = description;
	}
	
	public final List<ItemVO> getItemList() {
		return itemList;
	}
	
	public final void setItemList(List<ItemVO> itemList) {
		this.itemList = itemList;
	}

	public int getIconCode() {
		return iconCode;
	}

	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	/**
	 * Reads the caster field; the getter is named getIsCaster while the setter is setCaster.
	 */
	public boolean getIsCaster() {
		return caster;
	}

	public void setCaster(boolean caster){
		this.caster = caster;
	}
	
}
