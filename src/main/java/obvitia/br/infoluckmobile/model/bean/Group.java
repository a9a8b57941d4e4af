package obvitia.br.infoluckmobile.model.bean;

/**
 * SQLite-row twin of vo.GroupVO, without the item list and icon code. Unlike GroupVO, the caster
 * flag is read with getCaster.
 */
public class Group {

    private int code;
    private String shortDescription;
    private String fullDescription;
    private boolean caster;

    public Group() {
    }

    public Group(int code, String shortDescription, String fullDescription, boolean caster) {
        this.code = code;
        this.shortDescription = shortDescription;
        this.fullDescription = fullDescription;
        this.caster = caster;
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

    /**
     * True for a rodizio (all-you-can-eat) group.
     */
    public boolean getCaster() {
        return caster;
    }

    public void setCaster(boolean caster) {
        this.caster = caster;
    }
}
