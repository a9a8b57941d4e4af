package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

/**
 * One combo answer to save, sent by Gson in "pjsonresposta". Like ItemToSaveVO and RemarkToSaveVO,
 * the field names are the JSON keys: id is the combo's product id and id_produto the chosen
 * complement's.
 */
public class ProductQuestionVOSave implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer id_produto;
    private Integer seqitem;
    private double qtde;
    private double unitario;
    private double total;
    private String obs;
    private String token;

    public ProductQuestionVOSave() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_produto() {
        return id_produto;
    }

    public void setId_produto(Integer id_produto) {
        this.id_produto = id_produto;
    }

    public void setSeqitem(Integer seqitem) {
        this.seqitem = seqitem;
    }

    public double getQtde() {
        return qtde;
    }

    public void setQtde(double qtde) {
        this.qtde = qtde;
    }

    public double getUnitario() {
        return unitario;
    }

    public void setUnitario(double unitario) {
        this.unitario = unitario;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
