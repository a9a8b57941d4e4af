/*
 * Mutable holder for one int card id, with plain accessors.
 */
package obvitia.br.infoluckmobile.vo;

public class CardIdVO {
	private int id_cartao;

	public int getId_cartao() {
		return id_cartao;
	}

	public void setId_cartao(int id_cartao) {
		this.id_cartao = id_cartao;
	}

	

}
