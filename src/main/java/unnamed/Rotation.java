/*
 * Holds the cosine, sine and pivot of one rotation. Until setup runs, transform leaves points
 * unchanged (cos 1, sin 0, pivot 0,0).
 */
package unnamed;

/**
 * A turn by an angle about a pivot, applied to point lists (x,y pairs).
 */
public class Rotation {

    private float cos = 1, sin = 0, pivotX, pivotY;

    /**
     * @param angle the angle in radians, clockwise on the screen (y grows downwards)
     */
    public void setup(float angle, float pivotX, float pivotY) {
        // Quarter turns are exact, so turned tile corners land on whole pixels.
        cos = Math.round(Math.cos(angle) * 1e6) / 1e6f;
        // cos(π/2) is about 6e-17 in floating point and becomes exactly 0 after rounding to six
        // decimals.
        sin = Math.round(Math.sin(angle) * 1e6) / 1e6f;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    /**
     * Turns count points from src into dst; src and dst may be the same array.
     */
    public void transform(float[] src, int srcOff, float[] dst, int dstOff, int count) {
        for (int i = 0; i < count * 2; i += 2) {
            // Both coordinates are read before either is written, which is why src and dst may be
            // the same array at the same offset.
            float x = src[srcOff + i] - pivotX, y = src[srcOff + i + 1] - pivotY;
            dst[dstOff + i] = pivotX + x * cos - y * sin;
            dst[dstOff + i + 1] = pivotY + x * sin + y * cos;
        }
    }
}
