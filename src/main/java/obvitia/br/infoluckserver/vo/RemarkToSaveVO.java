/*
 * Serializable holder for one remark row, with the same token, id_produto and seqitem fields as
 * ItemToSaveVO plus id_obs, valor and selecao. It has accessors only, with no checks.
 */
package obvitia.br.infoluckserver.vo;

import java.io.Serializable;

public class RemarkToSaveVO implements Serializable {
	
	/**
	 * Unset fields default to 0, 0.0, false and null for token; the fixed serialVersionUID must
	 * stay unchanged for earlier serialized data to load.
	 */
	private static final long serialVersionUID = 6907038862717057173L;
	private int id_obs;
	private String token;
	private int id_produto;
	private int seqitem;
	private double valor;
	private boolean selecao;
	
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
	public int getId_obs() {
		return id_obs;
	}
	public void setId_obs(int id_obs) {
		this.id_obs = id_obs;
	}
	public double getValor() {
		return valor;
	}
	public void setValor(double valor) {
		this.valor = valor;
	}
	public boolean isSelecao() {
		return selecao;
	}
	public void setSelecao(boolean selecao) {
		this.selecao = selecao;
	}	
}
