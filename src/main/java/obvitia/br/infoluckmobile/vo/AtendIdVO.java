/*
 * Mutable holder for one int id, set and read through its getter and setter.
 */
package obvitia.br.infoluckmobile.vo;

public class AtendIdVO {
	private int id_atend;
	
	public int getId_atend() {
		return id_atend;
	}
	public void setId_atend(int id_atend) {
		this.id_atend = id_atend;
	}
	
	

}
