/*
 * Serializable group of ProductsToPrint lines for one card id; PrintRequestInformations.getTotal
 * sums its getSubTotal.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductsToPrintByCard implements Serializable{

	private static final long serialVersionUID = 8009806404523335450L;

	private int cardId;
	/**
	 * Empty by default; the setter replaces it with the given list as-is.
	 */
	private List<ProductsToPrint> productsToPrint = new ArrayList<ProductsToPrint>();
	
	/**
	 * Sums quantity times unit price over each line and returns 0 for a null or empty list. For
	 * example, 2 × 3.5 plus 1 × 4.0 gives 11.0.
	 */
	public double getSubTotal(){
		double subtotal = 0D;
		
		if(productsToPrint != null){
			for(ProductsToPrint productsToPrint : this.productsToPrint){
				subtotal += productsToPrint.getQuantity() * productsToPrint.getUnitPrice();
			}
		}
		
		return subtotal;
	}
	
	public List<ProductsToPrint> getProductsToPrint() {
		return productsToPrint;
	}

	public void setProductsToPrint(List<ProductsToPrint> productsToPrint) {
		this.productsToPrint = productsToPrint;
	}

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}
}
