package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

/**
 * Server-side twin of the app's RemarkVO. The field names are the JSON keys the app reads
 * (code, shortDescription, fullDescription, isIncluded, price, isDefault), so they must stay equal
 * on both sides; the Strings start as "" so Gson never drops them.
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

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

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

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
