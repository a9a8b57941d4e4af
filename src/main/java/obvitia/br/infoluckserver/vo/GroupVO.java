package obvitia.br.infoluckserver.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Grupo de produtos
 */
public class GroupVO implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private int code;
	private String shortDescription;
	private String fullDescription;
	private List<ItemVO> itemList;
	private int iconCode;
	private boolean caster;

	public GroupVO() {
		
	}
	
	public GroupVO(final int code, final String shortDescription, final String fullDescription, final List<ItemVO> itemList, final boolean caster) {
		this.code = code;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.itemList = itemList;
		this.caster = caster;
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
	 * @return the shortDescription
	 */
	public final String getShortDescription() {
		return shortDescription;
	}
	/**
	 * @param shortDescription the shortDescription to set
	 */
	public final void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	/**
	 * @return the fullDescription
	 */
	public final String getFullDescription() {
		return fullDescription;
	}
	/**
	 * @param fullDescription the fullDescription to set
	 */
	public final void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}
	/**
	 * @return the itemList
	 */
	public final List<ItemVO> getItemList() {
		return itemList;
	}
	
	/**
	 * @param itemList the itemList to set
	 */
	public final void setItemList(List<ItemVO> itemList) {
		this.itemList = itemList;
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
	
	public boolean getIsCaster() {
		return caster;
	}
	
	public void setCaster(boolean caster) {
		this.caster = caster;
	}

}
