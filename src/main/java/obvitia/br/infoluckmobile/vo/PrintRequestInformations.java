/*
 * Serializable bundle for a print request: an atendId, a start date, a company name and a list of
 * per-card product groups. getTotal adds up each group's subtotal on every call and never stores
 * it.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrintRequestInformations implements Serializable{

	private static final long serialVersionUID = 8009806404523335450L;
	private int atendId;
	private Date startDate;
	private String companyName;
	
	/**
	 * Starts as an empty list; the setter may replace it with null, which getTotal handles.
	 */
	private List<ProductsToPrintByCard> productsToPrintByCards = new ArrayList<ProductsToPrintByCard>();

	/**
	 * Returns 0 for a null or empty list. For example, cards with subtotals 11.0 and 4.5 give
	 * 15.5.
	 */
	public double getTotal(){
		double total = 0D;
		
		if(productsToPrintByCards != null){
			for(ProductsToPrintByCard productsToPrintByCard : productsToPrintByCards){
				total += productsToPrintByCard.getSubTotal();
			}
		}
		
		return total;
	}
	
	public List<ProductsToPrintByCard> getProductsToPrintByCards() {
		return productsToPrintByCards;
	}

	public void setProductsToPrintByCards(
			List<ProductsToPrintByCard> productsToPrintByCards) {
		this.productsToPrintByCards = productsToPrintByCards;
	}
	

	
	
	public int getAtendId() {
		return atendId;
	}

	public void setAtendId(int atendId) {
		this.atendId = atendId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
