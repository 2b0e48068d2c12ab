/*
 * Holds a price that is set once at construction.
 */
package shop.model;

public class Item {
	private final int price;

	public Item(int price) {
		this.price = price;
	}

	public int getPrice() {
		return price;
	}
}
