package obvitia.br.infoluckmobile.model.bean;

import java.io.Serializable;

/**
 * SQLite-row twin of vo.RemarkVO, as Item is to ItemVO: a remark from REMARK joined with its
 * ITEM_REMARK flags and price.
 */
public class Remark implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String shortDescription;
    private String fullDescription;
    private boolean isIncluded;
    private double price;
    private boolean isDefault;

    public Remark() {
    }

    public Remark(int code, String shortDescription, String fullDescription, boolean isIncluded, double price, boolean isDefault) {
        this.code = code;
        this.shortDescription = shortDescription;
        this.fullDescription = fullDescription;
        this.isIncluded = isIncluded;
        this.price = price;
        this.isDefault = isDefault;
    }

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
