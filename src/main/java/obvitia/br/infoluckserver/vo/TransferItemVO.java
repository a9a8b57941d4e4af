package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

/**
 * Server-side twin of the app's TransferItemVO, written by Gson in GetAllProductsFromACard and
 * GetAllProductsFromAEntity. The field names are the JSON keys the app reads. The Strings the app
 * requires start as "" so Gson never drops them: getItemsFromCard never sets typeProductService.
 * hour is optional on the app side and stays null unless set.
 */
public class TransferItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int atendItemId;
    private int cardId;
    private int code;
    private String shortDescription = "";
    private boolean isSelected;
    private double price;
    private String hour;
    private String username = "";
    private double quantity;
    private double priceUnit;
    private String typeProductService = "";

    public TransferItemVO() {
    }

    public void setAtendItemId(int atendItemId) {
        this.atendItemId = atendItemId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setPriceUnit(double priceUnit) {
        this.priceUnit = priceUnit;
    }

    public void setTypeProductService(String typeProductService) {
        this.typeProductService = typeProductService;
    }
}
