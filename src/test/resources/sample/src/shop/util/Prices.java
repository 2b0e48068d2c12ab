/*
 * Adds a fifth by integer division, so 8 gives 9.
 */
package shop.util;

public class Prices {
	public static int withTax(int net) {
		return net + net / 5;
	}
}
