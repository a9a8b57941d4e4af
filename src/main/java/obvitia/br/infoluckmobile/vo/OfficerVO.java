package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

/**
 * Serializable with serialVersionUID 1L, because the activities pass the logged officer along in
 * the "USER" extra. JSONUtil reads the keys id, name and closeCard. closeCard stays null when the
 * officer was rebuilt from the saved "id:name" preference.
 */
public class OfficerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private Integer closeCard;

    public OfficerVO() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The officer's close-card permission, stored as the "enable_close_card" preference (0 none).
     * May be null, so callers check before unboxing.
     */
    public Integer getCloseCard() {
        return closeCard;
    }

    public void setCloseCard(Integer closeCard) {
        this.closeCard = closeCard;
    }
}
