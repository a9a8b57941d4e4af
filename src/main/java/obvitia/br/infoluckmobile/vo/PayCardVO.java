/*
 * Serializable bean holding an int card id, a double total price, an atendId and an inclusion
 * flag.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class PayCardVO implements Serializable{
	
	private final static long serialVersionUID = 1L;
	
	private int idCard;
	/**
	 * Held as a double, so totals carry binary floating-point rounding.
	 */
	private double totalPrice;
	private int atendId;
	private boolean isIncluded;
	
	public PayCardVO(){
		
	}
	
	/**
	 * Leaves isIncluded false; it changes only through setIncluded.
	 */
	public PayCardVO(int idCard, double totalPrice, int atendId){
		this.idCard = idCard;
		this.totalPrice = totalPrice;
		this.atendId = atendId;
	}

	public int getIdCard() {
		return idCard;
	}
	public void setIdCard(int idCard) {
		this.idCard = idCard;
	}
	public double getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
	public int getAtendId() {
		return atendId;
	}
	public void setAtendId(int atendId) {
		this.atendId = atendId;
	}

	public boolean isIncluded() {
		return isIncluded;
	}

	public void setIncluded(boolean isIncluded) {
		this.isIncluded = isIncluded;
	}

}
