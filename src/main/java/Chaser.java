import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entity that moves over the terrain surface with simple fixed-point physics.
 */
public final class Chaser {

    // Quarter of Constants.unit in 16.16 fixed point
    public static final long unitScale = Constants.unit * 65536 >> 2;

    // ---- Chaser tuning constants (16.16 fixed point) ----
    public static long maxSpeed      = 19660L;   // 0.3
    public static long accelLimit    = 101580L;  // 1.55
    public static long brakeForce    = 117964L;  // 1.8
    public static long turnRate      = 42598L;   // 0.65
    public static long minStep       = 6553L;    // 0.1
    public static long pullFactor    = 55050L;   // 0.84
    public static long restDistance   = 4587L;    // 0.07
    public static long driftFactor   = 6553L;    // 0.1

    public static long velocityDivisor = 262144L; // 4.0 in 16.16 fixed point

    public Vec2 position;       // chaser world position
    public Vec2 velocity;       // chaser velocity
    public Vec2 offset;          // normalized surface direction
    public Vec2 acceleration;   // accumulated acceleration for the current step
    public long lastVelocityX;
    private Vec2 springForce;   // surface normal force, or gravity while airborne
    public boolean airborne;     // true while the chaser is not touching the ground

    public static Image shadowImage;
    public int groundType;

    public long groundY;        // surface height at the chaser's x position
    public long slack;           // height offset above the surface that drains over time
    public Vec2 surfaceDir;      // copy of the surface direction

    public long lastOffsetY;     // last surface direction y component

    /** Create chaser at the same position as the vehicle. */
    public Chaser(Vec2 vehiclePos, Vehicle vehicle) {
        this(vehiclePos.fixedX, vehiclePos.fixedY);
        this.airborne = true;
        this.position = vehiclePos;
        // The image is static and shared, so it is loaded only by the first chaser created.
        if (shadowImage == null) {
            shadowImage = Assets.image(87);
        }
    }

    /** Create chaser at fixed-point coordinates. */
    public Chaser(long fixedX, long fixedY) {
        this.groundY = 0L;
        this.surfaceDir = new Vec2();
        if (shadowImage == null) {
            shadowImage = Assets.image(87);
        }
        this.position = new Vec2(fixedX, fixedY);
        velocity = new Vec2();
        offset = new Vec2(65536, 0);
        lastVelocityX = 0L;
        groundY = 0L;
        acceleration = new Vec2();
        springForce = new Vec2();
    }

    /** Fixed point 16.16 multiply. */
    public static final long fixedMul(long a, long b) {
        // Multiplying two 16.16 values gives 32 fraction bits, so shifting by 16 brings the result
        // back to 16.16. For example, 1.5 × 2.0 is 98304 × 131072 >> 16 = 196608, which is 3.0.
        // The product must fit in 63 bits.
        return (a * b) >> 16;
    }

    /** Main chaser physics update. */
    public final Vec2 update(TileMap map, long steerInput, long deltaTime) {
        // Surface height at chaser's position, and the surface direction from the slope
        this.groundY = map.heightAtFixed(this.position.fixedX);
        // The slope is sampled between the current x and a point 2 * unitScale to the left. The x
        // component uses that same span, so offset points along the surface before normalizing.
        offset.setFixed(unitScale * 2, groundY - map.heightAtFixed(this.position.fixedX - 2L * unitScale));
        offset.normalize();
        // Copied before offset is flipped and projected below, so surfaceDir keeps the unmodified
        // surface direction.
        surfaceDir.copyFrom(offset);
        // Check if chaser is on or near the surface
        if (this.position.fixedY + 262144L + this.slack >= this.groundY) {
            // If chaser fell through the surface, push it to the ground
            if (this.position.fixedY + this.slack > this.groundY) {
                // Rests the chaser slack units above the surface instead of under it.
                this.position.fixedY = this.groundY - this.slack;
            }

            long dirX = offset.fixedX;
            long dirY = offset.fixedY;
            this.lastOffsetY = dirY;

            // Drain slack over time, scaled by the slope
            if (slack > 0L) {
                // The drain rate grows with the surface direction's y component, so slack empties
                // faster on slopes.
                slack -= fixedMul(absolute(this.lastOffsetY), deltaTime * Vehicle.timeScale);
                // Slack never goes negative.
                if (slack < 0L) slack = 0L;
            }

            // ---- SURFACE FORCE: along the surface normal, scaled by previous horizontal velocity ----
            springForce.setFixed((dirY * brakeForce) >> 16, ((65536L - dirX) * brakeForce) >> 16);
            // Dividing by velocityDivisor (4.0) scales the normal force by a quarter of last frame's
            // horizontal velocity. For example, lastVelocityX = 65536 (1.0) gives a factor of
            // 16384 (0.25).
            springForce.scale((lastVelocityX << 16) / velocityDivisor);

            // ---- When moving right, correct velocity using the surface direction ----
            if (this.velocity.fixedX > 0L) {
                Vec2 vNorm = new Vec2(velocity); // velocity direction (unit vector)
                long vMag = this.velocity.length(); // speed = vector length
                // Dividing only when speed is nonzero avoids a division by zero when the chaser is
                // at rest.
                if (vMag > 0L) vNorm.divide(vMag);

                offset.negate();                        // flip surface direction
                offset.scale(offset.dot(vNorm));        // project onto velocity direction
                if (vMag > 0L) offset.scale(vMag);      // scale to actual speed
                offset.subtract(vNorm);                  // remove velocity component
                acceleration.add(offset);                // add the correction to the acceleration
            }

            // Push along the surface direction by the steer input
            acceleration.fixedX += fixedMul(steerInput, dirX);
            acceleration.fixedY += fixedMul(steerInput, dirY);

            // Ground friction opposing the velocity
            acceleration.fixedX -= fixedMul(velocity.fixedX, pullFactor);
            acceleration.fixedY -= fixedMul(velocity.fixedY, pullFactor);

            // This flag is false while grounded and true while airborne.
            airborne = false;
            groundType = map.groundTypeAt(this.position.intX());
        } else {
            // Chaser is airborne: free-fall with gentle gravity
            this.slack = 0L;
            // 39321 is about 0.6, so airborne gravity is brakeForce × 0.6. That is 117964 × 39321
            // >> 16, which is about 70777 (about 1.08).
            springForce.setFixed(0L, fixedMul(this.brakeForce, 39321L));
            if (!this.airborne) this.airborne = true;
        }

        // Quadratic drag, applied every frame (airborne or grounded)
        acceleration.fixedX -= fixedMul(fixedMul(velocity.fixedX, absolute(velocity.fixedX)), driftFactor);
        // This term also uses |velocity.x| rather than |velocity.y|, so vertical drag depends on
        // horizontal speed.
        acceleration.fixedY -= fixedMul(fixedMul(velocity.fixedY, absolute(velocity.fixedX)), driftFactor);

        // Integrate forces over the time step
        springForce.scale(deltaTime);
        // Forces are scaled by the time step before they are added, so the velocity change is
        // proportional to deltaTime.
        acceleration.scale(deltaTime);
        this.velocity.add(acceleration);
        acceleration.setFixed(0L, 0L);
        this.velocity.add(springForce);

        // Hard clamp: don't let chaser go underground
        if (position.fixedY > groundY) position.fixedY = groundY;

        // Kept for the next update, where it scales the surface force.
        lastVelocityX = this.velocity.fixedX;
        return null;
    }

    // Absolute value
    public static final long absolute(long v) {
        return v > 0L ? v : -v;
    }

    /** Draw chaser sprite centered on its position (with camera offset). */
    public final void draw(Graphics g, int screenX, int screenY) {
        g.drawImage(shadowImage,
                position.intX() - screenX,
                position.intY() - screenY,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
