package net.fenbero.app.bean;

/**
 * Root of the stored entities; id is the table's primary key, 0 until the row is saved.
 */
public abstract class EntityBase extends Base {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
