/*
 * Serializable bag of client settings: two entity name strings, several int values (font group
 * size, proportional value criteria, service rate and the close-card option), and boolean switches
 * for code entry, item and group lists, card selection, people quantity, major-entity transfer and
 * only-command mode. Every field starts at its Java default of null, 0 or false and changes only
 * through setters, with no validation.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class Settings implements Serializable{

	private static final long serialVersionUID = 1L;

	private String majorEntity;
	private String minorEntity;
	/**
	 * Plain int with no range check; any value passed to the setter is kept.
	 */
	private int fontGroupSize;
	private int proportionalValueCriteria;
	private boolean performsWithCode;
	private boolean enableItemList;
	private boolean enableGroupList;
	private boolean selectCardToSent;
	private boolean hasPeopleQuantity;
	private boolean enableTransferingMajorEntity;
	/**
	 * Stored as an int, not a boolean, so values beyond 0 and 1 are kept as given; nothing here
	 * limits them.
	 */
	private int enableCloseCard;
	/**
	 * Whole number only, so fractional rates cannot be held.
	 */
	private int serviceRate;
	private boolean enableOnlyCommand;
 

	
	public boolean isEnableOnlyCommand() {
		return enableOnlyCommand;
	}

	public void setEnableOnlyCommand(boolean enableOnlyCommand) {
		this.enableOnlyCommand = enableOnlyCommand;
	}

	public int getServiceRate() {
		return serviceRate;
	}

	public void setServiceRate(int serviceRate) {
		this.serviceRate = serviceRate;
	}

	public String getMajorEntity() {
		return majorEntity;
	}

	public void setMajorEntity(String majorEntity) {
		this.majorEntity = majorEntity;
	}

	public String getMinorEntity() {
		return minorEntity;
	}

	public void setMinorEntity(String minorEntity) {
		this.minorEntity = minorEntity;
	}

	public int getFontGroupSize() {
		return fontGroupSize;
	}
	public void setFontGroupSize(int fontGroupSize) {
		this.fontGroupSize = fontGroupSize;
	}

	public int getProportionalValueCriteria() {
		return proportionalValueCriteria;
	}

	public void setProportionalValueCriteria(int proportionalValueCriteria) {
		this.proportionalValueCriteria = proportionalValueCriteria;
	}

	public boolean isPerformsWithCode() {
		return performsWithCode;
	}

	public void setPerformsWithCode(boolean performsWithCode) {
		this.performsWithCode = performsWithCode;
	}

	public boolean isEnableItemList() {
		return enableItemList;
	}

	public void setEnableItemList(boolean enableItemList) {
		this.enableItemList = enableItemList;
	}

	public boolean isEnableGroupList() {
		return enableGroupList;
	}

	public void setEnableGroupList(boolean enableGroupList) {
		this.enableGroupList = enableGroupList;
	}

	public boolean isSelectCardToSent() {
		return selectCardToSent;
	}

	public void setSelectCardToSent(boolean selectCardToSent) {
		this.selectCardToSent = selectCardToSent;
	}

	/**
	 * The getter keeps the isHas prefix, so bean-style tools see the property as
	 * hasPeopleQuantity.
	 */
	public boolean isHasPeopleQuantity() {
		return hasPeopleQuantity;
	}
	
	public void setHasPeopleQuantity(boolean hasPeopleQuantity) {
		this.hasPeopleQuantity = hasPeopleQuantity;
	}
	
	public boolean isEnableTransferingMajorEntity(){
		return enableTransferingMajorEntity;
	}
	
	public void setEnableTransferingMajorEntity(boolean enableTransferingMajorEntity){
		this.enableTransferingMajorEntity = enableTransferingMajorEntity;
	}
	
	public int getEnableCloseCard(){
		return enableCloseCard;
	}
	
	public void setEnableCloseCard(int enableCloseCard){
		this.enableCloseCard = enableCloseCard;
	}
	
}
