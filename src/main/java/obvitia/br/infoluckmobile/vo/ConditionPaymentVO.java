/*
 * Serializable bean for a payment condition: an int id, a description, credit and payment type
 * strings, an int natureza code and an xpay flag. State lives only in fields, and the accessors
 * read and write them directly with no checks.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class ConditionPaymentVO implements Serializable {

	private final static long serialVersionUID = 1L;
	
	private int id_payment;
	private String description_payment;
	private String creditType;
	private String paymentType;
	private int natureza;
	private boolean transaction_xpay;
	
	
	public String getCreditType() {
		return creditType;
	}

	public void setCreditType(String creditType) {
		this.creditType = creditType;
	}



	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}



	public boolean isTransaction_xpay() {
		return transaction_xpay;
	}

	public void setTransaction_xpay(boolean transaction_xpay) {
		this.transaction_xpay = transaction_xpay;
	}



	public int getNatureza() {
		return natureza;
	}

	public void setNatureza(int natureza) {
		this.natureza = natureza;
	}

	public int getId_payment() {
		return id_payment;
	}

	public void setId_payment(int id_payment) {
		this.id_payment = id_payment;
	}

	public String getDescription_payment() {
		return description_payment;
	}

	public void setDescription_payment(String description_payment) {
		this.description_payment = description_payment;
	}
	/**
	 * Builds an empty instance to be filled through setters, so every field starts at 0, null or
	 * false.
	 */
	public ConditionPaymentVO(){}
	
	/**
	 * Sets four fields; creditType and paymentType stay null until their setters are called, so
	 * readers must allow for null.
	 */
	public ConditionPaymentVO(int id_payment,String description_payment,  int natureza, boolean transaction_xpay){
		this.id_payment = id_payment;
		this.description_payment = description_payment;		
		this.natureza = natureza;
		this.transaction_xpay = transaction_xpay;
	}

	
}
