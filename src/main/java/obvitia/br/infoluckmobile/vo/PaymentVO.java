/*
 * Serializable bean for a payment: installments, credit type and payment type as strings, an int
 * id_pagto, received and settled double amounts, and an xpay flag. Instances start empty and are
 * filled through setters.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class PaymentVO implements Serializable {

	private final static long serialVersionUID = 1L;
	
	/**
	 * Installments are kept as a String, so any numeric use needs parsing by the caller.
	 */
	private String installments;
	private String creditType;
	private String paymentType;
	/**
	 * These three fields have package access, so other classes in this package can read or write
	 * them without the accessors.
	 */
	int id_pagto;
	double valor_recebido;
	double valor_baixado;
	private boolean transaction_xpay;
	
	
	public String getInstallments() {
		return installments;
	}

	public void setInstallments(String installments) {
		this.installments = installments;
	}

	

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



	

	public int getId_pagto() {
		return id_pagto;
	}

	public void setId_pagto(int id_pagto) {
		this.id_pagto = id_pagto;
	}

	public double getValor_baixado() {
		return valor_baixado;
	}

	public void setValor_baixado(double valor_baixado) {
		this.valor_baixado = valor_baixado;
	}

	public double getValor_recebido() {
		return valor_recebido;
	}

	public void setValor_recebido(double valor_recebido) {
		this.valor_recebido = valor_recebido;
	}
	public void PaymentoVO(double valor_baixado, int id_pagto, double valor_recebido){
		this.valor_baixado = valor_baixado;	
		this.id_pagto = id_pagto;
		this.valor_recebido = valor_recebido;
	}
	
	
	
}
