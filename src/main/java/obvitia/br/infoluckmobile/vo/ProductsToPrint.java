package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

/**
 * One line of the bill to print: description, quantity and unit price. Serializable because it
 * lives inside ProductsToPrintByCard.
 */
public class ProductsToPrint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private double unitPrice;
    private double quantity;

    public ProductsToPrint() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
