package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

/**
 * Server-side twin of the app's OfficerVO, written by Gson in GetAllOfficers. The field names are
 * the JSON keys the app reads: id, name and closeCard.
 */
public class OfficerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int closeCard;

    public OfficerVO() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCloseCard(int closeCard) {
        this.closeCard = closeCard;
    }
}
