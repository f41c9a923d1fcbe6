// 2D vector in 16.16 fixed point
public final class Vec2 {

    /**
     * Both components are 16.16 fixed point, so 65536 means 1.0.
     */
    public long fixedX;
    public long fixedY;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.setInts(x, y);
    }

    public Vec2(long x, long y) {
        this.fixedX = x;
        this.fixedY = y;
    }

    public Vec2(Vec2 other) {
        this.fixedX = other.fixedX;
        this.fixedY = other.fixedY;
    }

    public Vec2(Vec2 from, Vec2 to) {
        this.fixedX = to.fixedX - from.fixedX;
        this.fixedY = to.fixedY - from.fixedY;
    }

    public final void copyFrom(Vec2 other) {
        this.fixedX = other.fixedX;
        this.fixedY = other.fixedY;
    }

    public final void setInts(int x, int y) {
        // The shift is done in int before widening, so only inputs from -32768 to 32767 keep their
        // value.
        this.fixedX = x << 16;
        this.fixedY = y << 16;
    }

    public final void setDifference(Vec2 from, Vec2 to) {
        this.fixedX = to.fixedX - from.fixedX;
        this.fixedY = to.fixedY - from.fixedY;
    }

    public final void setFixed(long x, long y) {
        this.fixedX = x;
        this.fixedY = y;
    }

    public final int intX() {
        // The cast comes before the shift, so only the low 32 bits of the fixed value are
        // converted.
        return (int) this.fixedX >> 16;
    }

    public final int intY() {
        return (int) this.fixedY >> 16;
    }

    public final void add(Vec2 other) {
        this.fixedX += other.fixedX;
        this.fixedY += other.fixedY;
    }

    public final void addInts(int x, int y) {
        this.fixedX += x << 16;
        this.fixedY += y << 16;
    }

    public final void divide(long divisor) {
        // The divisor is 16.16 as well: 131072 (2.0) halves both components, and zero throws
        // ArithmeticException.
        this.fixedX = (this.fixedX << 16) / divisor;
        this.fixedY = (this.fixedY << 16) / divisor;
    }

    public final void addFixed(long x, long y) {
        this.fixedX += x;
        this.fixedY += y;
    }

    public final void subtract(Vec2 other) {
        this.fixedX -= other.fixedX;
        this.fixedY -= other.fixedY;
    }

    /**
     * factor is 16.16, so 32768 (0.5) halves the vector.
     */
    public final void scale(long factor) {
        this.fixedX *= factor;
        this.fixedY *= factor;
        this.fixedX >>= 16;
        this.fixedY >>= 16;
    }

    private long divFixed(long dividend, long divisor) {
        return (dividend << 16) / divisor;
    }

    /**
     * Each square is shifted back to 16.16 before summing: (3, 4) gives 9.0 + 16.0 = 25.0 and a
     * length of 5.0.
     */
    public final long length() {
        long squareX = this.fixedX * this.fixedX >> 16;
        long squareY = this.fixedY * this.fixedY >> 16;
        return sqrtFixed(squareX + squareY);
    }

    /**
     * Divides in place by the current length and returns that length. A zero vector throws
     * ArithmeticException here, while normalized() returns an unchanged copy in that case.
     */
    public final long normalize() {
        long length = this.length();
        this.fixedX <<= 16;
        this.fixedY <<= 16;
        this.fixedX /= length;
        this.fixedY /= length;
        return length;
    }

    public final long dot(Vec2 other) {
        return this.dotFixed(other);
    }

    public final long dotFixed(Vec2 other) {
        long sum = this.fixedX * other.fixedX + this.fixedY * other.fixedY;
        return sum >> 16;
    }

    public final Vec2 normalized() {
        long length = this.length();
        Vec2 result = new Vec2(this);
        if (length != 0L) {
            result.fixedX = this.divFixed(result.fixedX, length);
            result.fixedY = this.divFixed(result.fixedY, length);
        }

        return result;
    }

    public final void negate() {
        this.fixedX = -this.fixedX;
        this.fixedY = -this.fixedY;
    }

    // bitwise integer square root, result scaled back to 16.16
    public static final long sqrtFixed(long value) {
        // The root is built from bit 15 downward, keeping each bit whose square stays within
        // value. Since the square root of v * 65536 is sqrt(v) * 256, shifting left by 8 restores
        // 16.16. Inputs of 2^32 or more saturate near 256.0, and negative inputs give 0.
        int root = 0;
        int bit = 32768;

        do {
            root ^= bit;
            if ((long) root * root > value) {
                root ^= bit;
            }

            bit >>= 1;
        } while (bit != 0);

        // Example: 1638400 (25.0) gives root 1280, and 1280 << 8 is 327680 (5.0).
        root <<= 8;
        return root;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer("[");
        buffer.append(this.fixedX).append(",").append(this.fixedY).append("]");
        return buffer.toString();
    }
}
