/*
 * Checks that a point hits a box only strictly inside it, that the later of two overlapping boxes
 * wins, and that reset empties the list.
 */
package interaction;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollisionDetectionTest
{
	@Test
	public void hitIsStrictlyInsideAndLastBoxWins()
	{
		CollisionDetection boxes = new CollisionDetection();
		boxes.addElement(new float[] {0f, 0f, 1f, 1f});
		boxes.addElement(new float[] {0.5f, 0.5f, 1f, 1f});
		float[] scale = {1f, 1f};

		assertEquals(0, boxes.getCollisionIndex(new float[] {0.25f, 0.25f}, scale));
		assertEquals(1, boxes.getCollisionIndex(new float[] {0.75f, 0.75f}, scale));
		// (0, 0.25) lies on the first box's edge, so it misses.
		assertEquals(-1, boxes.getCollisionIndex(new float[] {0f, 0.25f}, scale));
		assertEquals(-1, boxes.getCollisionIndex(new float[] {2f, 2f}, scale));

		boxes.reset();
		assertEquals(-1, boxes.getCollisionIndex(new float[] {0.25f, 0.25f}, scale));
	}
}
