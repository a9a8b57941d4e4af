package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

/**
 * Serializable with serialVersionUID 1L, so it can travel inside ItemVO. Gson writes the field
 * names as JSON keys (code, shortDescription, fullDescription, isIncluded, price, isDefault), which
 * SendRequestApi reads back; the Strings start as "" so Gson never drops them.
 */
public class RemarkVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String shortDescription = "";
    private String fullDescription = "";
    private boolean isIncluded;
    private double price;
    private boolean isDefault;

    public RemarkVO() {
    }

    public RemarkVO(int code, String shortDescription, String fullDescription, boolean isIncluded, double price, boolean isDefault) {
        this.code = code;
        this.shortDescription = shortDescription;
        this.fullDescription = fullDescription;
        this.isIncluded = isIncluded;
        this.price = price;
        this.isDefault = isDefault;
    }

    /**
     * int, not Integer, so remarks can be compared with == by code.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * isIncluded() and setIncluded form the bean property "included"; the field keeps the name
     * isIncluded because that is the JSON key.
     */
    public boolean isIncluded() {
        return isIncluded;
    }

    public void setIncluded(boolean isIncluded) {
        this.isIncluded = isIncluded;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
