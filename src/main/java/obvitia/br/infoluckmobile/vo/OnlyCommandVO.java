/*
 * Serializable holder for a single int id_ent; it is built empty or with the id and changed
 * through its setter.
 */
package obvitia.br.infoluckmobile.vo;

import java.io.Serializable;

public class OnlyCommandVO implements Serializable {

	private final static long serialVersionUID = 1L;
	
	private int id_ent;


	
	public int getId_ent() {
		return id_ent;
	}

	public void setId_ent(int id_ent) {
		this.id_ent = id_ent;
	}

	public OnlyCommandVO(){}
	
	public OnlyCommandVO(int id_ent){
		this.id_ent = id_ent;
	}

	

}
