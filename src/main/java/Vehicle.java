/*
 * Simulates and draws a two-wheeled vehicle built from two Chaser wheels and two Suspension
 * springs, all in 16.16 fixed point. Each tick the caller sets throttle, lean and slide through
 * updateIdle, updateDrive and updateSteer. simulate then turns these into a drive value and
 * updates wheel slack for wheelies. It advances both wheels, keeps them on the ground and scale
 * apart, hangs the springs from them and picks a sprite segment from the tilt between the spring
 * targets. Tuning such as throttleLimit and several Chaser fields is static, so boost and power-up
 * changes persist until reset restores them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Vehicle {

    public static byte[] imageData = null;
    public static byte[][] frameData = null;
    private static int segmentCount = Constants.vehicleSegments;
    private Image image = null;
    /**
     * Six shorts per segment: sheet x and y, frame width and height, and x and y offsets
     * subtracted from the body position.
     */
    private short[] frameTable = null;
    public int segment = Constants.vehicleSegments >> 1;
    public int width = 0;
    public int height = 0;
    public Vec2 position = null;
    private long slip;
    public boolean boost;
    public Chaser frontWheel;
    public Chaser rearWheel;
    public Suspension frontSpring;
    public Suspension rearSpring;
    public int phase;
    /**
     * Wheel spacing of 22.0, matching the 22-pixel gap set in reset; halfScale (11.0) is the
     * closest the rear wheel may come to the front in x.
     */
    public static long scale = 1441792L;
    public static long halfScale = scale / 2;
    /**
     * At 961194, about 14.67, this is the slack level at which a held slide stops raising a wheel.
     */
    private long twoThirdScale = scale / 3 * 2;
    public static long throttleLimit = 104857;
    public static long cruiseSpeed = 229376;
    public static long boostSpeed = 131072;
    public static long leanLimit = 209714;
    /**
     * Computed once at class load from the initial throttleLimit, giving 52428; later changes to
     * throttleLimit do not affect it.
     */
    public static long leanBoost = throttleLimit >> 1;
    public static int springLength = 3;
    public static long timeScale = 50;
    public static long steerLimit = 131072;
    public static long steerBoost = 65536;
    private long throttle;
    private long targetSpeed;
    private long leanTarget;
    private long lean;
    private long speed;
    private long previousSpeed;
    private long slide;
    private long steerTarget;
    private Vec2 delta;
    private Vec2 heading;
    private Vec2 anchor;
    private Vec2 impulse;
    public long distance;
    public boolean airborne;

    public Vehicle(int seed) {
        this.targetSpeed = cruiseSpeed;
        this.leanTarget = leanLimit;
        this.delta = new Vec2();
        this.heading = new Vec2();
        this.anchor = new Vec2();
        this.impulse = new Vec2();
        int i;
        // Shared bytes are loaded only once, while the image and frameTable are fetched per
        // instance. reset(40) then puts the rear wheel at x 40 and the front wheel at x 62.
        if (imageData == null) {
            imageData = Assets.readResource(80);
        }

        if (frameData == null) {
            frameData = new byte[3][];

            for (i = 0; i < 3; ++i) {
                frameData[i] = Assets.readResource(81 + i);
            }
        }

        this.image = Assets.image(80);
        this.frameTable = Assets.readShortArray(84);
        if (this.image != null) {
            this.width = this.image.getWidth() / segmentCount;
            this.height = this.image.getHeight();
        }

        this.reset(40);
    }

    public final void loadImage(int scaleFactor) {
        this.image = null;
        System.gc();
        if (scaleFactor != 0) {
            this.image = Assets.createCompositeImage(80, scaleFactor);
        } else {
            if (scaleFactor != 0) {
                return;
            }

            Assets.preloadImages(new int[]{80}, false);
            this.image = Assets.image(80);
        }

    }

    public final void reset(int x) {
        this.position = new Vec2(0, 0);
        this.frontWheel = new Chaser(new Vec2(x + 22, 3 * Constants.unit), this);
        this.rearWheel = new Chaser(new Vec2(x, 3 * Constants.unit), this);
        this.frontSpring = new Suspension(this.frontWheel.position, springLength);
        this.rearSpring = new Suspension(this.rearWheel.position, springLength);
        // Switching boost and power-ups 1 to 4 off restores the static defaults a previous run may
        // have changed. Crash mode is applied afterwards, so power-up 4's reset does not overwrite
        // its brakeForce.
        this.setBoost(false);
        this.setPowerUp(4, false);
        this.setPowerUp(1, false);
        this.setPowerUp(2, false);
        this.setPowerUp(3, false);
        this.phase = 0;
        Game.skipPhase = false;
        if (Game.raceType == 5) {
            this.useCrashModePhysics();
        }

        this.throttle = 0L;
        this.slide = 0L;
    }

    public final void setBoost(boolean enabled) {
        this.boost = enabled;
        if (enabled) {
            // Each enabling call adds 21845 (about 0.33) again, so two calls give 148547, while
            // disabling restores fixed values. Target speed becomes 360448 (5.5).
            throttleLimit += 21845L;
            Chaser.pullFactor -= Chaser.minStep;
            this.targetSpeed = cruiseSpeed + boostSpeed;
        } else {
            throttleLimit = 104857L;
            Chaser.pullFactor = 55050L;
            this.targetSpeed = cruiseSpeed;
        }

    }

    /**
     * This shares throttleLimit with boost, so turning either off also drops the other's increase.
     */
    public final void setThrottle(boolean enabled) {
        if (enabled) {
            throttleLimit += 21845L;
        } else {
            throttleLimit = 104857L;
        }

    }

    public final void setLowGravity(boolean enabled) {
        if (enabled) {
            Chaser.brakeForce -= Chaser.maxSpeed;
        } else {
            Chaser.brakeForce = 117964L;
        }

    }

    public final void setLean(boolean enabled) {
        if (enabled) {
            this.leanTarget = leanLimit + leanBoost;
        } else {
            this.leanTarget = leanLimit;
        }

    }

    /**
     * Modes are 1 lean, 2 steer target, 3 throttle limit and 4 Chaser.brakeForce; other values
     * change nothing. reset calls the off branch of each mode, which is what first sets
     * steerTarget to steerLimit.
     */
    public final void setPowerUp(int mode, boolean enabled) {
        if (enabled) {
            switch (mode) {
                case 1:
                    this.setLean(true);
                    break;
                case 2:
                    this.steerTarget = steerLimit + steerBoost;
                    break;
                case 3:
                    this.setThrottle(true);
                    break;
                case 4:
                    this.setLowGravity(true);
            }
        } else {
            switch (mode) {
                case 1:
                    this.setLean(false);
                    break;
                case 2:
                    this.steerTarget = steerLimit;
                    break;
                case 3:
                    this.setThrottle(false);
                    break;
                case 4:
                    this.setLowGravity(false);
            }
        }

    }

    public final void useCrashModePhysics() {
        Chaser.brakeForce = Chaser.accelLimit;
        Chaser.driftFactor = Chaser.restDistance;
    }

    public final void updateIdle(long dt) {
        this.slip = 0L;
        // Below 0.25 speed, throttle eases halfway toward reverse: from 0 with dt 65536 it becomes
        // -52429, clamped at -throttleLimit. At higher speed, lean eases a quarter of the way
        // toward leanTarget and throttle is zeroed.
        if (this.speed < 16384L) {
            this.throttle += fixedMul(-throttleLimit - this.throttle >> 1, dt);
            if (this.throttle < -throttleLimit) {
                this.throttle = -throttleLimit;
            }

            this.lean = 0L;
        } else {
            this.lean += fixedMul(this.leanTarget - this.lean >> 2, dt);
            this.throttle = 0L;
        }

    }

    public final void updateDrive(long dt) {
        this.slip = 0L;
        // With the rear wheel raised and the brake held, throttle and lean keep their values; slip
        // has already been cleared.
        if (this.rearWheel.slack != 0L && Game.brakeHeld) {
            return;
        }
        this.lean = 0L;
        // Closes a quarter of the gap per update, scaled by targetSpeed * dt. Example: from 0,
        // with dt 65536 and cruise speed, 26214 * 3.5 gives 91749.
        this.throttle += fixedMul(throttleLimit - this.throttle >> 2, fixedMul(this.targetSpeed, dt));
        if (this.throttle > throttleLimit) {
            this.throttle = throttleLimit;
        }
    }

    public final void updateSteer(long dt, int direction) {
        // Reversing direction zeroes slide first, so it starts from 0 rather than unwinding. Slide
        // then eases halfway toward plus or minus steerTarget.
        if (direction == 0) {
            this.slide = 0L;
        } else if (direction < 0) {
            if (this.slide > 0L) {
                this.slide = 0L;
            }

            this.slide += fixedMul(-this.steerTarget - this.slide >> 1, dt);
        } else {
            if (this.slide < 0L) {
                this.slide = 0L;
            }

            this.slide += fixedMul(this.steerTarget - this.slide >> 1, dt);
        }

    }

    public final int getSpeed() {
        return (int) this.speed;
    }

    /**
     * Moves value toward zero by slip without crossing it: 91749 with a slip of 13107 gives 78642.
     * Negative values are raised the same way.
     */
    private long clampSlip(long value) {
        if (value > 0L) {
            if ((value -= this.slip) < 0L) {
                value = 0L;
            }
        } else if (value < 0L && (value += this.slip) > 0L) {
            value = 0L;
        }

        return value;
    }

    public static final long fixedMul(long a, long b) {
        a *= b;
        return a >> 16;
    }

    public final long simulate(TileMap map, long dt) {
        // Long.MAX_VALUE is returned unless this tick lands a jump longer than the short-hop
        // limit.
        long result = Long.MAX_VALUE;
        long step = dt * timeScale;
        long drive = this.clampSlip(this.throttle);
        drive -= fixedMul(this.lean, this.speed);
        // Slip is taken before it grows here by a quarter of leanLimit per unit dt. Only
        // updateIdle and updateDrive clear it, so without them drive keeps shrinking toward zero.
        this.slip += fixedMul(leanLimit >> 2, dt);
        // A wheelie can begin only with both wheels grounded and neither raised. A negative slide
        // raises the front wheel if its lastOffsetY is above -23170, and a positive slide raises
        // the rear; each starts with half a step of slack.
        if (this.frontWheel.slack == 0L && this.rearWheel.slack == 0L && !this.frontWheel.airborne && !this.rearWheel.airborne) {
            if (this.slide < 0L) {
                if (46340L + this.frontWheel.lastOffsetY > 23170L) {
                    this.frontWheel.slack += fixedMul(32768L, step);
                    this.rearWheel.slack = 0L;
                    Game.screen.startWheelie(0, this.rearWheel.position.fixedX);
                }
            } else if (this.slide > 0L) {
                this.rearWheel.slack += fixedMul(32768L, step);
                this.frontWheel.slack = 0L;
                Game.screen.startWheelie(1, this.rearWheel.position.fixedX);
            }
        }

        // While slide is held, slack moves by half of (1 - slack / twoThirdScale) per step, so
        // growth slows and stops at twoThirdScale. At half that level, ratio is 32768 and the
        // change is step / 4.
        if (this.slide != 0L) {
            long ratio;
            if (this.frontWheel.slack != 0L) {
                ratio = (this.frontWheel.slack << 16) / this.twoThirdScale;
                if (this.frontWheel.slack < this.twoThirdScale) {
                    if (this.slide < 0L) {
                        this.frontWheel.slack += fixedMul(65536L - ratio >> 1, step);
                    } else {
                        this.frontWheel.slack -= fixedMul(65536L - ratio >> 1, step);
                        if (this.frontWheel.slack < 0L) {
                            this.frontWheel.slack = 0L;
                        }
                    }
                }
            }

            if (this.rearWheel.slack != 0L) {
                // Rear slack persists only while the rear wheel's lastOffsetY is zero or negative.
                if (this.rearWheel.lastOffsetY <= 0L) {
                    ratio = (this.rearWheel.slack << 16) / this.twoThirdScale;
                    if (this.rearWheel.slack < this.twoThirdScale) {
                        if (this.slide > 0L) {
                            this.rearWheel.slack += fixedMul(65536L - ratio >> 1, step);
                        } else {
                            this.rearWheel.slack -= fixedMul(65536L - ratio >> 1, step);
                            if (this.rearWheel.slack < 0L) {
                                this.rearWheel.slack = 0L;
                            }
                        }
                    }
                } else {
                    this.rearWheel.slack = 0L;
                }
            }
        }

        // Front slack falls by step / 2 while the brake is held, or by step / 4 once slide is
        // released.
        if (this.frontWheel.slack != 0L) {
            if (Game.brakeHeld) {
                this.frontWheel.slack -= fixedMul(32768L, step);
                if (this.frontWheel.slack < 0L) {
                    this.frontWheel.slack = 0L;
                }
            } else if (this.slide == 0L) {
                this.frontWheel.slack -= fixedMul(16384L, step);
                if (this.frontWheel.slack < 0L) {
                    this.frontWheel.slack = 0L;
                }
            }
        }

        if (this.rearWheel.slack != 0L) {
            // Rear slack falls by step / 8 when there is no slide or no forward speed. While still
            // sliding, updateIdle runs instead, clearing slip and adjusting throttle and lean.
            if (this.slide == 0L || this.speed <= 0L) {
                this.rearWheel.slack -= fixedMul(8192L, step);
                if (this.rearWheel.slack < 0L) {
                    this.rearWheel.slack = 0L;
                }
            } else {
                this.updateIdle(dt);
            }

            if (this.speed < 16384L) {
                this.rearWheel.slack = 0L;
            }
        }

        // Both wheels get the same drive before either position moves; each velocity is then
        // scaled by dt * timeScale and added to its position.
        this.frontWheel.update(map, drive, dt);
        this.rearWheel.update(map, drive, dt);
        Vec2 move = new Vec2(this.frontWheel.velocity);
        move.scale(dt * timeScale);
        this.frontWheel.position.add(move);
        move.setFixed(this.rearWheel.velocity.fixedX, this.rearWheel.velocity.fixedY);
        move.scale(dt * timeScale);
        this.rearWheel.position.add(move);
        if (this.frontWheel.position.fixedY > this.frontWheel.groundY) {
            this.frontWheel.position.fixedY = this.frontWheel.groundY;
        }

        if (this.rearWheel.position.fixedY > this.rearWheel.groundY) {
            this.rearWheel.position.fixedY = this.rearWheel.groundY;
        }

        // At the left edge the rear wheel stops at 0, and the front wheel is placed scale (22.0)
        // ahead of it.
        if (this.rearWheel.position.fixedX < 0L) {
            this.rearWheel.position.fixedX = 0L;
            this.frontWheel.position.fixedX = scale;
        }

        if (this.rearWheel.airborne && this.frontWheel.airborne) {
            if (!this.airborne) {
                this.anchor.setFixed(this.rearWheel.position.fixedX, this.rearWheel.position.fixedY);
                this.airborne = true;
            }

            if (this.slide != 0L && this.airborne) {
                this.frontWheel.position.fixedY += fixedMul(this.slide, dt * timeScale);
                this.rearWheel.position.fixedY -= fixedMul(this.slide, dt * timeScale);
            }
        } else if (!this.rearWheel.airborne || !this.frontWheel.airborne) {
            if (this.airborne) {
                // distance travelled since take-off
                int travelX = (int) ((this.rearWheel.position.fixedX - this.anchor.fixedX) / (Constants.unit / 2) >> 16);
                int travelY = (int) ((this.rearWheel.position.fixedY - this.anchor.fixedY) / Constants.unit >> 16);
                // Hops of at most two steps on both axes set phase to 0 and keep the MAX_VALUE
                // result. Otherwise result becomes the absolute sum of heading x and the grounded
                // wheel's lastOffsetY, preferring the front wheel, and phase takes the horizontal
                // count.
                if (travelX <= 2 && travelY <= 2) {
                    travelX = 0;
                } else {
                    long offsetY;
                    if (!this.frontWheel.airborne) {
                        offsetY = this.frontWheel.lastOffsetY;
                    } else {
                        offsetY = this.rearWheel.lastOffsetY;
                    }

                    long tilt = this.heading.fixedX + offsetY;
                    if (tilt > 0L) {
                        result = tilt;
                    } else {
                        result = -tilt;
                    }
                }

                this.phase = travelX;
            }

            this.airborne = false;
            this.slide = 0L;
        }

        // Keeps the rear wheel more than halfScale behind the front: on reaching 11.0 it is set
        // 11.25 behind, so the wheel distance below is never zero. If the rear is higher than the
        // front, slide takes their y velocity difference.
        if (this.rearWheel.position.fixedX >= this.frontWheel.position.fixedX - halfScale) {
            this.rearWheel.position.fixedX = this.frontWheel.position.fixedX - (halfScale + 16384L);
            this.slide = 0L;
            if (this.rearWheel.position.fixedY < this.frontWheel.position.fixedY) {
                this.slide = -(this.frontWheel.velocity.fixedY - this.rearWheel.velocity.fixedY);
            }
        }

        this.previousSpeed = this.speed;
        this.delta.setDifference(this.rearWheel.position, this.frontWheel.position);
        long length = this.delta.length();
        this.delta.divide(length);
        if (this.airborne) {
            this.impulse.copyFrom(this.delta);
            // While airborne, both wheels get the same push along the axis: a quarter of the
            // rear's lastVelocityX, scaled by dt.
            this.impulse.scale(this.rearWheel.lastVelocityX >> 2);
            this.impulse.scale(dt);
            this.frontWheel.velocity.add(this.impulse);
            this.rearWheel.velocity.add(this.impulse);
        }

        // heading is the unit axis turned a quarter turn, so axis (1, 0) gives (0, 1); the springs
        // use it as their normal.
        this.heading.setFixed(-this.delta.fixedY, this.delta.fixedX);
        // Scaling the unit axis by length - scale gives the spacing error. At length 23.0 the rear
        // wheel moves 1.0 toward the front, and that error times dt is also added to its
        // acceleration.
        this.delta.scale(length - scale);
        this.rearWheel.position.add(this.delta);
        this.delta.scale(dt);
        this.rearWheel.acceleration.add(this.delta);
        this.speed = this.rearWheel.lastVelocityX;
        // From here on, the spring anchors are the wheel position objects themselves, not copies.
        this.frontSpring.anchor = this.frontWheel.position;
        this.rearSpring.anchor = this.rearWheel.position;
        this.frontSpring.update(dt, this.heading);
        this.rearSpring.update(dt, this.heading);
        this.delta.setDifference(this.rearSpring.target, this.frontSpring.target);
        // Divides by the integer part of scale (22), matching the wheel spacing.
        this.delta.fixedX /= scale >> 16;
        this.delta.fixedY /= scale >> 16;
        long tiltY = this.delta.fixedY;
        long frameOffset;
        // tiltY is moved toward zero by 65536 / segmentCount, multiplied by half the segment range
        // and shifted to a whole offset from the middle segment.
        if (tiltY < 0L) {
            frameOffset = tiltY + 65536 / segmentCount;
        } else {
            frameOffset = tiltY - 65536 / segmentCount;
        }

        frameOffset *= segmentCount - 1 >> 1;
        this.segment = (int) (frameOffset >> 16);
        this.segment += segmentCount - 1 >> 1;
        this.position.fixedX = this.rearSpring.target.fixedX;
        this.position.fixedY = this.rearSpring.target.fixedY;
        // The first and last segments are never chosen: the index is clamped to 1 .. segmentCount
        // - 2.
        if (this.segment <= 0) {
            this.segment = 1;
        } else if (this.segment >= segmentCount - 1) {
            this.segment = segmentCount - 2;
        }

        this.position.fixedX -= this.frameTable[this.segment * 6 + 4] << 16;
        this.position.fixedY -= this.frameTable[this.segment * 6 + 5] << 16;
        this.width = this.frameTable[this.segment * 6 + 2];
        this.height = this.frameTable[this.segment * 6 + 3];
        // distance is the dot product of the normalized spring-to-spring axis with the rear
        // wheel's surfaceDir.
        this.delta.setDifference(this.rearSpring.target, this.frontSpring.target);
        this.delta.normalize();
        this.distance = this.rearWheel.surfaceDir.dot(this.delta);
        return result;
    }

    /**
     * Needs frameTable, so it works only after construction. The body is centered on x, y using
     * the current segment's size, and the wheels are placed at the given offsets.
     */
    public final void setPosition(int x, int y, int frontDx, int frontDy, int rearDx, int rearDy) {
        this.width = this.frameTable[this.segment * 6 + 2];
        this.height = this.frameTable[this.segment * 6 + 3];
        this.position.fixedX = x - this.width / 2 << 16;
        this.position.fixedY = y - this.height / 2 << 16;
        this.frontWheel.position.setInts(x + frontDx, y + frontDy);
        this.rearWheel.position.setInts(x + rearDx, y + rearDy);
    }

    public final void paint(Graphics g, int viewX, int viewY) {
        this.paintBody(g, viewX, viewY);
        this.paintWheels(g, viewX, viewY);
    }

    private void paintWheels(Graphics g, int viewX, int viewY) {
        this.frontWheel.draw(g, viewX, viewY);
        this.rearWheel.draw(g, viewX, viewY);
    }

    private void paintBody(Graphics g, int viewX, int viewY) {
        // Only the current frame's rectangle of the sheet shows: the clip is narrowed to it, the
        // whole sheet is drawn shifted by frameX and frameY, and the caller's clip is then
        // restored.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        short frameX = this.frameTable[this.segment * 6];
        short frameY = this.frameTable[this.segment * 6 + 1];
        int top = this.position.intY() - viewY;
        int visibleHeight = this.height;
        // Frames wholly below or above the caller's clip are skipped, and the height is cut at the
        // clip's bottom.
        if (top > clipY + clipHeight) {
            return;
        }

        if (top + this.height > clipY + clipHeight) {
            visibleHeight = clipY + clipHeight - top;
        }

        if (top + this.height < clipY) {
            return;
        }

        if (top < clipY) {
            top = clipY;
        }

        g.setClip(this.position.intX() - viewX, top, this.width, visibleHeight);
        g.drawImage(this.image, this.position.intX() - viewX - frameX, this.position.intY() - viewY - frameY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
