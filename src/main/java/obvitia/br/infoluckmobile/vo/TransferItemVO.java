/*
 * Serializable row for one item keyed by atendItemId, with its card id, code, description, price,
 * quantity, unit price, hour text, user name, type string and entity id, plus a selection flag.
 * Two nested comparators order lists of these rows, one by card id and one by the hour string
 * parsed as a time of day.
 */
package obvitia.br.infoluckmobile.vo;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TransferItemVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int atendItemId;
	private int cardId;
	private int code;
	private String shortDescription;
	private boolean isSelected;
	private double price;
	/**
	 * ComparatorByHour expects this in HH'h'mm form, for example 14h30.
	 */
	private String hour;
	private String username;
	private double quantity;
	private double priceUnit;
	private String typeProductService;
	private int entityId;
	
	

	

	

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public TransferItemVO() {
		
	}
	
	
	/**
	 * Sets only the id, code, description and selection; card id, prices, quantity, hour and the
	 * other fields stay at their defaults and need setters.
	 */
	public TransferItemVO(int atendItemId, int code, String shortDescription, boolean isSelected) {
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

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	
	public double getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(double priceUnit) {
		this.priceUnit = priceUnit;
	}

	public String getTypeProductService() {
		return typeProductService;
	}

	public void setTypeProductService(String typeProductService) {
		this.typeProductService = typeProductService;
	}

	public static class ComparatorByCard implements Comparator<TransferItemVO>{

		@Override
		public int compare(TransferItemVO t1, TransferItemVO t2) {
			// Sorts ascending by card id; comparing with < and > instead of subtracting ids cannot
			// overflow.
			return t1.getCardId() > t2.getCardId() ? 1 : t1.getCardId() < t2.getCardId() ? -1 : 0;
		}
		
	}
	
	public static class ComparatorByHour implements Comparator<TransferItemVO>{
		
		@SuppressLint("SimpleDateFormat")
		@Override
		public int compare(TransferItemVO t1, TransferItemVO t2) {
			
			Date d1 = null;
			Date d2 = null;
			try {
				// A new formatter on each call means no formatter is shared between compare calls.
				// Parsing fills only the time of day, so only hour and minute decide the order:
				// 09h05 sorts before 14h30.
				d1 = new SimpleDateFormat("HH'h'mm").parse(t1.getHour());
				d2 = new SimpleDateFormat("HH'h'mm").parse(t2.getHour());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Sorts ascending by time, and equal times return 0.
			return d1.after(d2) ? 1 : d2.after(d1) ? -1 : 0;
		}
		
	}
	
}
