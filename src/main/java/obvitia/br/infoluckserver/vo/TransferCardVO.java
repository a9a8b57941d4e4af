package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

public class TransferCardVO implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int atendItemId;
	private int code;
	private String shortDescription;	
	private boolean isSelected;
	
	public TransferCardVO() {
		
	}
	
	public TransferCardVO(int atendItemId, final int code, final String shortDescription, final boolean isSelected) {
		this.atendItemId = atendItemId;
		this.code = code;
		this.shortDescription = shortDescription;
		this.isSelected = isSelected;
	}
	
	/**
	 * @return the atendItemId
	 */
	public int getAtendItemId() {
		return atendItemId;
	}

	/**
	 * @param atendItemId the atendItemId to set
	 */
	public void setAtendItemId(int atendItemId) {
		this.atendItemId = atendItemId;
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
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}
	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}
