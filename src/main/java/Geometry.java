/**
 * Angles in degrees 0..359; heading ang moves by (cos, sin) with y growing downwards. The tables
 * are 16.16 fixed point.
 */
public final class Geometry {
	static int[] sinTable = new int[360];
	static int[] cosTable = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			sinTable[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 65536);
			cosTable[i] = (int) Math.round(Math.cos(Math.toRadians(i)) * 65536);
		}
	}

	// v brought into [lo, hi) by whole periods
	static short wrap(int lo, int hi, int v) {
		return (short) (lo + Math.floorMod(v - lo, hi - lo));
	}

	static boolean isOdd(int v) {
		return (v & 1) != 0;
	}

	// The offset is truncated towards zero, so a step back is as long as a step forward.
	final short offsetX(int x, int dist, int ang) {
		return (short) (x + dist * cosTable[wrap(0, 360, ang)] / 65536);
	}

	final short offsetY(int y, int dist, int ang) {
		return (short) (y + dist * sinTable[wrap(0, 360, ang)] / 65536);
	}

	final int distanceBetween(int x1, int y1, int x2, int y2) {
		return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
	}

	final int distance(Actor a, Actor b) {
		return distanceBetween(a.mapDrawX, a.mapDrawY, b.mapDrawX, b.mapDrawY);
	}

	// Positive when p lies to the right of the line a->b as seen on the screen, negative to the
	// left, zero on it.
	final int sideOf(Actor a, Actor b, Actor p) {
		return Integer.signum((b.mapDrawX - a.mapDrawX) * (p.mapDrawY - a.mapDrawY)
				- (b.mapDrawY - a.mapDrawY) * (p.mapDrawX - a.mapDrawX));
	}
}
