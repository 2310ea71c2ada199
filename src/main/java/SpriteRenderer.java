/**
 * Draws images into the view-sized frame buffer. The art is missing: each image is a blank
 * placeholder, a filled rectangle of the size the tables give (GameCanvas.baseSprites for the
 * images before the parts, spriteInfo rows 2 and 3 for the parts).
 */
public final class SpriteRenderer {
	static void drawSprite(int[] buf, int image, int x, int y, int pivotX, int pivotY,
			int colorMap, int cos, int sin, int flags) {
		fill(buf, image, x, y, pivotX, pivotY, cos, sin, colorMap, 0, -1);
	}

	// The same shape, darkening the pixels under it.
	static void drawSpriteShaded(int[] buf, int image, int x, int y, int pivotX, int pivotY,
			int mask, int cos, int sin, int flags, int shadeLevel) {
		fill(buf, image, x, y, pivotX, pivotY, cos, sin, 0, mask, shadeLevel);
	}

	/**
	 * The image's top left is at x, y and it turns by (cos, sin) about the pivot, which is given
	 * relative to x, y. A shadeLevel of -1 paints color, else the pixel is shifted down and masked.
	 */
	private static void fill(int[] buf, int image, int x, int y, int pivotX, int pivotY,
			int cos, int sin, int color, int mask, int shadeLevel) {
		GameCanvas canvas = Actor.canvas;
		int bank = canvas.baseSprites[0].length;
		int w = image < bank ? canvas.baseSprites[0][image] : canvas.spriteInfo[2][image - bank];
		int h = image < bank ? canvas.baseSprites[1][image] : canvas.spriteInfo[3][image - bank];
		int width = canvas.viewWidth;
		int height = buf.length / width;
		int px = x + pivotX;
		int py = y + pivotY;
		// no corner of the image lies farther from the pivot than this
		int reach = Math.abs(pivotX) + Math.abs(pivotY) + w + h;
		for (int dy = Math.max(-reach, -py); dy <= reach && py + dy < height; dy++) {
			for (int dx = Math.max(-reach, -px); dx <= reach && px + dx < width; dx++) {
				// turn the screen point back into the image
				int sx = (dx * cos - dy * sin >> 16) + pivotX;
				int sy = (dx * sin + dy * cos >> 16) + pivotY;
				if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
					int i = (py + dy) * width + px + dx;
					buf[i] = shadeLevel < 0 ? color : buf[i] >> shadeLevel & mask;
				}
			}
		}
	}
}
