/*
 * Prints the taxed total of two items priced 3 and 5: 9.
 */
package shop;

import shop.model.Cart;
import shop.model.Item;

public class Shop {
	public static void main(String[] args) {
		Cart cart = new Cart();
		cart.add(new Item(3));
		cart.add(new Item(5));
		System.out.println(cart.total());
	}
}
