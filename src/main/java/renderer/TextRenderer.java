package renderer;

import static org.lwjgl.opengl.GL11.*;

/**
 * Draws text from a font image that holds a grid of GRID x GRID glyph cells, row by row from the
 * top left. Each cell is twice as high as it is wide. The glyphs are light on a transparent
 * background, so they take the current GL colour.
 */
public class TextRenderer {
	private static final int GRID = 16;

	private TextureCollection textures;
	private int fontTexture;
	private int firstChar;

	/**
	 * The font is queued in textures under its bare name ("icons/font.png" as "font"), so it is
	 * uploaded with the others. firstChar is the character code of the grid's first cell: 0 for a
	 * grid that holds every code from 0 to 255 in its place.
	 */
	public TextRenderer(String fontPath, TextureCollection textures, int firstChar) {
		this.textures = textures;
		this.firstChar = firstChar;
		String name = fontPath.substring(fontPath.lastIndexOf('/') + 1, fontPath.lastIndexOf('.'));
		fontTexture = textures.addTextureQueue(name);
	}

	/**
	 * Draws text from (x, y) in clip space to the right, each glyph size/3 high and reaching up.
	 * The glyph width is multiplied by aspect, the height-to-width ratio of the window.
	 */
	public void draw_string(String text, float x, float y, float size, float aspect) {
		float height = size / 3.0f;
		float width = height / 2.0f * aspect;
		float cell = 1.0f / GRID;

		textures.bind_texture(fontTexture);
		glBegin(GL_QUADS);
		for (int i = 0; i < text.length(); i++) {
			int index = text.charAt(i) - firstChar;
			if (index >= 0 && index < GRID * GRID) {
				float u = (index % GRID) * cell;
				float v = (index / GRID) * cell;
				float left = x + i * width;

				glTexCoord2f(u, v + cell);
				glVertex2f(left, y);
				glTexCoord2f(u + cell, v + cell);
				glVertex2f(left + width, y);
				glTexCoord2f(u + cell, v);
				glVertex2f(left + width, y + height);
				glTexCoord2f(u, v);
				glVertex2f(left, y + height);
			}
		}
		glEnd();
	}
}
