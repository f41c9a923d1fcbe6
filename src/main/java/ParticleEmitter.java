/*
 * Simple particle spray. Each particle is an int[5] holding 16.16 x and y, 16.16 velocity and a
 * birth time in 10 ms ticks, kept in a Vector oldest first. emit appends one at the origin with
 * the base velocity plus random jitter, subject to mode and limit. update drops particles older
 * than maxAge ticks and advances the rest, and draw paints them offset by the view. One
 * clock-seeded Random is shared by all emitters.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {

    private int maxAge;
    public int gravity;
    public Vec2 jitter;
    private Vec2 velocity;
    private byte mode;
    private byte limit;
    private Vec2 origin;
    private Vector particles;
    private static Random random;
    private Image particleImage;
    private Image altImage;

    public ParticleEmitter(Image image) {
        // A maxAge of 200 ticks of 10 ms lets a particle live about two seconds.
        this.maxAge = 200;
        this.gravity = 256;
        this.jitter = null;
        this.velocity = null;
        this.mode = 0;
        this.limit = 20;
        this.origin = null;
        this.particles = null;
        this.particleImage = image;
        this.origin = new Vec2(0, 0);
        this.velocity = new Vec2(-4, 0);
        this.jitter = new Vec2(0, 2);
        this.particles = new Vector();
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }

    }

    public ParticleEmitter(Image image, Image altImage) {
        this(image);
        this.altImage = altImage;
    }

    public final void emit() {
        int now = (int) (System.currentTimeMillis() / 10L);
        // Mode 0 drops the oldest particle once the count exceeds limit, mode 1 stops adding, and
        // mode 2 stops once the tick clock passes limit. With limit 20, modes 0 and 1 cap the list
        // at 21.
        if (this.mode == 0) {
            if (this.particles.size() > this.limit) {
                this.particles.removeElementAt(0);
            }
        } else if (this.mode == 1) {
            if (this.particles.size() > this.limit) {
                return;
            }
        } else if (this.mode == 2 && now > this.limit) {
            return;
        }

        int jitterX = 0;
        // Jitter is a 16.16 bound: the remainder lies strictly between minus and plus the bound,
        // and a zero bound is skipped to avoid dividing by zero. The default (0, 2) varies y speed
        // by under two pixels.
        if (this.jitter.fixedX != 0L) {
            jitterX = (int) (random.nextLong() % this.jitter.fixedX);
        }

        int jitterY = 0;
        if (this.jitter.fixedY != 0L) {
            jitterY = (int) (random.nextLong() % this.jitter.fixedY);
        }

        // x, y, velocity x, velocity y, birth time
        int[] particle = new int[]{(int) this.origin.fixedX, (int) this.origin.fixedY, (int) this.velocity.fixedX + jitterX, (int) this.velocity.fixedY + jitterY, now};
        this.particles.addElement(particle);
    }

    public final boolean update() {
        if (this.particles.size() == 0) {
            return false;
        } else {
            int now = (int) (System.currentTimeMillis() / 10L);

            // Walking backwards keeps the remaining indexes valid while expired particles are
            // removed.
            for (int i = this.particles.size() - 1; i >= 0; --i) {
                int[] particle = (int[]) this.particles.elementAt(i);
                if (now - particle[4] > this.maxAge) {
                    this.particles.removeElementAt(i);
                } else {
                    particle[0] += particle[2];
                    particle[1] += particle[3];
                    // About a tenth of x speed is lost per update: -262144 (-4.0) becomes -235932.
                    particle[2] -= 6553 * particle[2] >> 16;
                    // Gravity adds to y speed; the default 256 adds 2508 (about 0.04 pixel) each
                    // update.
                    particle[3] += 642252 * this.gravity >> 16;
                }
            }

            // Returns true whenever the list was non-empty on entry, even if every particle has
            // just expired.
            return true;
        }
    }

    public final void draw(Graphics g, int viewX, int viewY) {
        for (int i = this.particles.size() - 1; i >= 0; --i) {
            int[] particle = (int[]) this.particles.elementAt(i);
            g.setColor(14535884);
            // Index 0, the oldest particle, uses altImage when one was given.
            if (this.altImage != null && i == 0) {
                g.drawImage(this.altImage, (particle[0] >> 16) - viewX, (particle[1] >> 16) - viewY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(this.particleImage, (particle[0] >> 16) - viewX, (particle[1] >> 16) - viewY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    public final void setVelocity(Vec2 value) {
        this.velocity.copyFrom(value);
    }

    public final void setOrigin(Vec2 value) {
        this.origin.copyFrom(value);
    }

    public final void setOriginXY(int x, int y) {
        this.origin.setInts(x, y);
    }

    public final void setMode(byte mode, byte limit) {
        this.mode = mode;
        this.limit = limit;
    }
}
