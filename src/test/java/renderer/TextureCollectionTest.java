/*
 * Checks the indices that queued textures get.
 */
package renderer;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextureCollectionTest {
	@Test
	public void queueIndicesSkipEmptyAndRepeatedNames() {
		TextureCollection textures = new TextureCollection();

		// An empty name gives -1 and takes no index; a repeated name gives its first index again,
		// so three entries remain.
		assertEquals(-1, textures.addTextureQueue(""));
		assertEquals(0, textures.addTextureQueue("font"));
		assertEquals(1, textures.addTextureQueue(new float[12], 4, 1));
		assertEquals(0, textures.addTextureQueue("font"));
		assertEquals(2, textures.addTextureQueue("test"));
		assertEquals(3, textures.getSize());
	}
}
