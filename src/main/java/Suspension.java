/**
 * Damped spring from an anchor point to a target point, all in 16.16. update measures the
 * anchor-to-target distance and drives a velocity toward restLength (3.0) using stiffness and
 * damping. It then pulls the length back toward the 1.0 to 8.0 range and places the target that
 * far along the negated normal from the anchor.
 */
public final class Suspension {

    public Vec2 anchor;
    public Vec2 target;
    private long minLength;
    private long maxLength;
    private long restLength;
    private long length;
    private long stiffness;
    private long damping;
    private long velocity;

    public Suspension(Vec2 start, int size) {
        this.minLength = 65536L;
        this.maxLength = 524288L;
        this.restLength = 196608L;
        this.length = this.restLength;
        this.stiffness = 85196L;
        this.damping = 45875L;
        this.velocity = 0L;
        this.anchor = new Vec2(start);
        this.target = new Vec2(this.anchor.fixedX, start.fixedY - this.restLength);
    }

    public static final long mulFixed(long a, long b) {
        a *= b;
        return a >> 16;
    }

    public static final long divFixed(long a, long b) {
        return (a << 16) / b;
    }

    public final void update(long dt, Vec2 normal) {
        long dy = this.anchor.fixedY - this.target.fixedY;
        long dx = this.anchor.fixedX - this.target.fixedX;
        // The horizontal square is divided by 500 * dt through divFixed before it is added to the
        // vertical square.
        this.length = mulFixed(dy, dy) + divFixed(mulFixed(dx, dx), 500L * dt);
        this.length = Vec2.sqrtFixed(this.length);
        // The measured length is capped at 20.0.
        if (this.length > 1310720L) {
            this.length = 1310720L;
        }

        this.velocity = mulFixed(this.velocity, this.damping) + mulFixed(this.restLength - this.length, this.stiffness);
        this.length += mulFixed(this.velocity, dt << 1);
        if (this.length < this.minLength) {
            // A length outside the range moves halfway back per update: 32768 (0.5) becomes 49152.
            this.length += this.minLength - this.length >> 1;
        }

        if (this.length > this.maxLength) {
            this.length += this.maxLength - this.length >> 1;
        }

        this.target.fixedY = this.anchor.fixedY - mulFixed(normal.fixedY, this.length);
        this.target.fixedX = this.anchor.fixedX - mulFixed(normal.fixedX, this.length);
    }
}
