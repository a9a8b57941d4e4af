/*
 * Serializable holder for one item row, with its field names used as they stand. Values are only
 * set and read through accessors, with no checks or conversions.
 */
package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

public class ItemToSaveVO implements Serializable {

	/**
	 * A fixed serialVersionUID lets earlier serialized instances load while the fields stay
	 * compatible; changing it breaks deserialization of that data.
	 */
	private static final long serialVersionUID = -917560187671649195L;
	/**
	 * Unset fields keep Java defaults: 0 for the numeric fields, false for rodizio and null for
	 * token and obs.
	 */
	private int id_garcom;	
	private String token;
	private int id_cartao;
	private int id_produto;
	private int seqitem;
	private double qtde;
	private double obs_valor;
	private String obs;
	private boolean rodizio;
	private double unit;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public int getId_produto() {
		return id_produto;
	}
	public void setId_produto(int id_produto) {
		this.id_produto = id_produto;
	}
	public int getSeqitem() {
		return seqitem;
	}
	public void setSeqitem(int seqitem) {
		this.seqitem = seqitem;
	}
	public double getQtde() {
		return qtde;
	}
	public void setQtde(double qtde) {
		this.qtde = qtde;
	}
	public double getObs_valor() {
		return obs_valor;
	}
	public void setObs_valor(double obs_valor) {
		this.obs_valor = obs_valor;
	}
	public String getObs() {
		return obs;
	}
	public void setObs(String obs) {
		this.obs = obs;
	}	
	public int getId_garcom() {
		return id_garcom;
	}
	public void setId_garcom(int id_garcom) {
		this.id_garcom = id_garcom;
	}
	public int getId_cartao() {
		return id_cartao;
	}
	public void setId_cartao(int id_cartao) {
		this.id_cartao = id_cartao;
	}
	public boolean isRodizio() {
		return rodizio;
	}
	public void setRodizio(boolean rodizio) {
		this.rodizio = rodizio;
	}
	
	public double getUnit() {
		return unit;
	}
	public void setUnit(double unit) {
		this.unit = unit;
	}	
}
