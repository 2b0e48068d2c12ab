/*
 * Collects items, sums their prices and applies tax once to the sum.
 */
package shop.model;

import java.util.ArrayList;
import java.util.List;

import shop.util.Prices;

public class Cart {
	private final List<Item> items = new ArrayList<Item>();

	public void add(Item item) {
		items.add(item);
	}

	public int total() {
		int sum = 0;
		for (Item item : items)
			sum += item.getPrice();
		// Prices 3 and 5 give 8, then 9.
		return Prices.withTax(sum);
	}
}
