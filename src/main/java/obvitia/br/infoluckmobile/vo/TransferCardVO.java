/*
 * Serializable row holding an atendItemId, an item code, a short description and a selection flag,
 * read and written directly through accessors.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class TransferCardVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int atendItemId;
	private int code;
	private String shortDescription;
	private boolean isSelected;

	public TransferCardVO() {
	}

	/**
	 * Sets all four fields; the no-arg constructor leaves them at 0, null and false.
	 */
	public TransferCardVO(int atendItemId, int code, String shortDescription, boolean isSelected) {
		
		this.atendItemId = atendItemId;
		this.code = code;
		this.shortDescription = shortDescription;
		this.isSelected = isSelected;
		
	}

	public int getAtendItemId() {
		return atendItemId;
	}

	public void setAtendItemId(int atendItemId) {
		this.atendItemId = atendItemId;
	}

	/**
	 * The code and description accessors are final and cannot be overridden; the id and selection
	 * accessors can.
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

	public final void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
