/*
 * Simulates a ball in a fixed-point 3D world and draws it. Each new timestamp passed to advance()
 * runs update(), which applies gravity while airborne, then push, then one body step. It then
 * bounces off the ground, damps on the ground and picks the sprite size from depth. Next,
 * animate() turns velocity into a facing sector and a frame delay. steerTo, pushToward and kickTo
 * launch the ball by setting velocity, and sometimes push, so that later updates carry it to a
 * target. State 2 freezes physics, and state 1 animates without velocity-driven facing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A ball actor: a 3D body moved by gravity, pushes, bounces and ground
 * damping, drawn with a shadow and one of two sprites.
 */
class Ball implements LookupTables {
    public static final int fullBounce = MainCanvas.toFixed(1);
    /**
     * Default bounceScale: a ground bounce keeps 0.4 of the reversed vertical speed.
     */
    public static final int groundBounce = MainCanvas.toFixed(2) / 5;
    public static final int parryBounce = MainCanvas.toFixed(2) / 5;
    public static final int deadBounce = MainCanvas.toFixed(1) / 50;
    /**
     * Default groundDamping: 0.99 is multiplied into vx and vz on every grounded update.
     */
    public static final int lightDamping = MainCanvas.toFixed(99) / 100;
    public static final int mediumDamping = MainCanvas.toFixed(89) / 100;
    public static final int bounceFactor = MainCanvas.toFixed(75) / 100;
    public static final int heavyDamping = MainCanvas.toFixed(38) / 100;
    /**
     * Reference speed for the push scaling and the frame-delay ramp.
     */
    public static final int topSpeed = MainCanvas.toFixed(1200) * 302 / 302;

    MainCanvas world;

    Body3D body;
    Body3D target;

    /**
     * 2 makes update() return at once; 1 makes animate() only mirror and advance frames.
     */
    int state;

    Sprite smallSprite;
    Sprite bigSprite;
    Sprite currentSprite;

    /**
     * Set by setSprite(); while true, setSize() keeps the current sprite.
     */
    boolean spriteLocked;

    int screenX;
    int screenY;

    int bounceScale;
    int facing;

    int halfWidth;
    /**
     * Subtracted from vy on each airborne update; setGravity(98) gives 9.8 in fixed point.
     */
    int gravity;
    /**
     * Sideways push added each update by applyPush(). reflect(), stop() and tryMove with clearPush
     * reset it.
     */
    int pushX;
    int pushZ;

    int groundDamping;

    /**
     * Timestamp of the last advance(), so a tick runs at most once.
     */
    long lastTime;

    boolean dampOnGround;
    boolean drawShadow;
    boolean visible;

    Ball(MainCanvas world, int x, int y, int z) {
        init(world, new Body3D(x, y, z), lightDamping, 98);
    }

    Ball(MainCanvas world, int x, int y, int z, int groundDamping) {
        init(world, new Body3D(x, y, z), groundDamping, 98);
    }

    Ball(MainCanvas world, Body3D body) {
        init(world, body, lightDamping, 98);
    }

    void init(MainCanvas world, Body3D location, int groundDamping, int gravityPercent) {
        this.world = world;
        // The body is a copy, so moving this ball never moves the caller's Body3D.
        this.body = location.copy();

        dampOnGround = true;
        setGravity(gravityPercent);
        bounceScale = groundBounce;
        this.groundDamping = groundDamping;

        state = 0;
        pushZ = 0;
        pushX = 0;

        world.loadBallSprites();
        smallSprite = (PackedImage) world.ballSprites[0].self();
        smallSprite.setFrameRange(0, smallSprite.frameTotal - 1);
        bigSprite = (PackedImage) world.ballSprites[1].self();
        bigSprite.setFrameRange(0, bigSprite.frameTotal - 1);
        // Must run before anything reads currentSprite. On this first call currentSprite is still
        // null, so the big sprite takes the small sprite's frame.
        setSize(1);

        halfWidth = currentSprite.width >> 1;

        drawShadow = true;
        visible = true;
        spriteLocked = false;
    }

    Ball copy() {
        // Body3D copies drop velocity, hence the copyVelocityTo next. The copy gets fresh sprites
        // from init(), not this ball's facing or locked sprite.
        Ball copy = new Ball(world, body.copy());
        body.copyVelocityTo(copy.body);

        copy.groundDamping = groundDamping;
        copy.dampOnGround = dampOnGround;
        copy.pushX = pushX;
        copy.pushZ = pushZ;
        copy.gravity = gravity;
        copy.bounceScale = bounceScale;
        copy.state = state;
        copy.drawShadow = drawShadow;
        copy.visible = visible;

        return copy;
    }

    void setGravity(int percent) {
        // Whole percent over 10, e.g. 98 becomes 9.8.
        gravity = (MainCanvas.toFixed(percent) / 10);
    }

    public void update() {
        if (state == 2) {
            return;
        }

        // Order matters. Gravity and push change velocity before the step uses it. bounce() then
        // catches a body that went below ground. Damping runs after bounce() has clamped y to 0,
        // so a landing ball is damped in the same update.
        applyGravity();
        applyPush();
        body.step();
        bounce();
        applyGroundDamping();
        updateSize();
    }

    // Picks the sprite size from the body's depth.
    public void updateSize() {
        if (body.z > Body3D.smallSpriteDepth) {
            setSize(0);
        } else {
            setSize(1);
        }
    }

    public void advance(long now) {
        // Equal or older timestamps are ignored, so repeated calls in one tick do nothing.
        if (now <= lastTime) {
            return;
        }

        lastTime = now;
        update();
        animate(now);
    }

    void animate(long now) {
        if (state == 1) {
            updateFacing();
            currentSprite.updateFrame(now);
            return;
        }

        if (!body.isMoving()) {
            return;
        }

        // The angle is masked to 0..255 and shifted by 5 into eight sectors 0..7. The +0x10
        // centres each sector on its angle, e.g. 0xF5 + 0x10 wraps to 0x05, sector 0.
        facing = (0xFF & (MainCanvas.angleOf(body.vx, body.vz) + 0x10)) >> 5;
        updateFacing();

        int speed = body.speed();
        // Speed as a percent of topSpeed, capped at 100, maps 0% to 900 and 100% to 0; e.g. 50%
        // gives 900 - 450 = 450.
        int targetDelay = 900 - Math.min(100, 100 * speed / topSpeed) * 9;
        if (currentSprite.frameDelay != targetDelay) {
            // Moves the delay 1% of the gap per call, e.g. a gap of 500 adds 5, so changes in
            // speed ease in.
            currentSprite.frameDelay += MainCanvas.fromFixed(MainCanvas.toFixed(targetDelay - currentSprite.frameDelay) / 100);
        }

        // Floor that keeps fast balls from animating faster than a delay of 200.
        currentSprite.frameDelay = Math.max(currentSprite.frameDelay, 200);
        currentSprite.updateFrame(now);
    }

    void updateFacing() {
        int dir;
        // Sectors 1 to 4 mirror the sprite; sectors 0 and 5 to 7 use the normal direction.
        if (facing > 0 && facing <= 4) {
            dir = -1;
        } else {
            dir = 1;
        }

        if (currentSprite.direction != dir) {
            currentSprite.reverseDirection();
        }
    }

    // Size 1 selects the big sprite, size 0 the small one; the current
    // frame carries over. A locked sprite is kept.
    void setSize(int size) {
        if (!spriteLocked) {
            if (size == 1) {
                if (currentSprite != bigSprite) {
                    // Carries the frame over so the animation continues across a size switch.
                    bigSprite.frame = smallSprite.frame;
                }
            } else if (currentSprite != smallSprite) {
                smallSprite.frame = bigSprite.frame;
            }

            currentSprite = (size == 1) ? bigSprite : smallSprite;
        }

        // Recomputed even when locked, so collisions use the width of whichever sprite is shown.
        halfWidth = currentSprite.width >> 1;
    }

    // Draws the shadow on the ground and the sprite lifted by the body's height,
    // relative to the camera.
    void draw(Graphics g, TweenPoint camera) {
        if (!visible) {
            return;
        }

        // Ground position on screen. The lane depth gives the row, and height is subtracted only
        // after the shadow is placed.
        screenY = StadiumScene.laneToDistance(body.z);
        screenY -= MainCanvas.fromFixed(camera.y);
        screenX = MainCanvas.fromFixed(body.x) - MainCanvas.fromFixed(camera.x);

        // The shadow shrinks 1 px per 8 px of height, never below 3. E.g. halfWidth 8 at 40 px
        // high gives 16 - 5 = 11.
        int shadowSize = Math.max(3, (halfWidth << 1) - (MainCanvas.fromFixed(body.y) >> 3));
        int shadowX = screenX - (shadowSize >> 1);
        // The circle spans from three quarters of its size above the ground point to a quarter
        // below it.
        int shadowY = screenY - shadowSize + (shadowSize >> 2);

        if (drawShadow) {
            g.setColor(0x000000);
            g.fillArc(shadowX, shadowY, shadowSize, shadowSize, 0, 360);
        }

        screenY -= MainCanvas.fromFixed(body.y);

        // facing picks the sprite row.
        currentSprite.paint(g, screenX, screenY, currentSprite.frame, facing % 4, 33);
    }

    void bounce() {
        // Only a body below ground with vertical speed is handled. A drop faster than one gravity
        // step bounces, and anything slower comes to rest at height 0.
        if (body.vy != 0 && body.y < 0) {
            if (Math.abs(MainCanvas.fromFixed(body.vy)) > Math.abs(MainCanvas.fromFixed(gravity))) {
                reflect(1, bounceScale);
            } else {
                body.y = body.vy = 0;
            }
        }

        // Keeps the body from staying under ground after a small bounce or none.
        body.y = Math.max(body.y, 0);
    }

    boolean tryMove(Body3D location, int radius) {
        return tryMove(location, radius, false);
    }

    // On a hit with clearPush set, the push is reset as well.
    boolean tryMove(Body3D location, int radius, boolean clearPush) {
        if (MainCanvas.collide(body, location, halfWidth, radius, clearPush)) {
            if (clearPush) {
                clearPush();
            }
            return true;
        }
        return false;
    }

    // axis 0: x, 1: y, 2: z; the velocity on that axis is reversed and scaled.
    void reflect(int wall, int bounce) {
        switch (wall) {
            case 0:
                body.vx = MainCanvas.mulFixedInt(-body.vx, bounce);
                break;
            case 1:
                body.vy = MainCanvas.mulFixedInt(-body.vy, bounce);
                break;
            case 2:
                body.vz = MainCanvas.mulFixedInt(-body.vz, bounce);
                break;
            default:
                break;
        }

        // Any reflection also cancels the sideways push.
        clearPush();
    }

    void applyGravity() {
        if (body.y > 0) {
            body.vy -= gravity;
        }
    }

    // Adds the push to each horizontal axis, scaled by the other axis' speed.
    void applyPush() {
        if (pushX != 0) {
            // The x push is scaled by vz / topSpeed, so it does nothing while vz is 0; at half
            // topSpeed, half the push is added.
            int airScale = MainCanvas.divFixed(body.vz, topSpeed);
            body.vx += MainCanvas.mulFixedInt(pushX, airScale);
        }

        if (pushZ != 0) {
            int airScale = MainCanvas.divFixed(body.vx, topSpeed);
            body.vz += MainCanvas.mulFixedInt(pushZ, airScale);
        }
    }

    // Damps the horizontal velocity while the body is on the ground.
    void applyGroundDamping() {
        if (dampOnGround && body.y == 0) {
            body.vx = MainCanvas.mulFixedInt(body.vx, groundDamping);
            body.vz = MainCanvas.mulFixedInt(body.vz, groundDamping);
            // Stops creeping once the damped speeds fall below Body3D.stopEpsilon.
            body.zeroSmallVelocity();
        }
    }

    void stop() {
        body.stop();
        clearPush();
    }

    void clearPush() {
        pushZ = pushX = 0;
    }

    // Launches the body so that it rises to peakHeight, with horizontal
    // speeds that bring it to the target's x and z.
    void steerTo(Body3D target, int peakHeight) {
        // At or above peakHeight, velocity is left unchanged.
        if (MainCanvas.fromFixed(body.y) < peakHeight) {
            int peakHeightFixed = MainCanvas.toFixed(peakHeight);
            int stepDrop = gravity * 3 * 10 >> 1;
            int heightDifference = peakHeightFixed - body.y;
            int initialHeight = MainCanvas.divFixed(heightDifference, stepDrop);
            int peakScalar = MainCanvas.sqrtFixed(initialHeight);
            // Setting vy to gravity times whole steps lets applyGravity() cancel it after exactly
            // flightSteps airborne updates.
            body.vy = gravity * MainCanvas.fromFixed(peakScalar);
            int flightSteps = MainCanvas.fromFixed(peakScalar);
            // When the rise is too small for one step, vy has already been set to 0 and horizontal
            // velocity is kept.
            if (flightSteps <= 0) {
                return;
            }

            int dx = target.x - body.x;
            int dz = target.z - body.z;
            // step() moves vx / 10 per update, so the gap dx is covered over 2 * flightSteps
            // updates, rise plus fall.
            body.vx = (dx * 10) / (flightSteps << 1);
            body.vz = (dz * 10) / (flightSteps << 1);
        }
    }

    // Heads toward the target at the given power and adds a sideways push
    // over the time needed to reach the target's depth.
    void pushToward(Body3D target, int power, int drag) {
        body.steerToward(target, power);
        // Half the updates needed to cover the z gap at vz / 10 per update; 0 when vz / 10
        // truncates to 0.
        int flightTicks = body.vz / 10 == 0 ? 0 : ((target.z - body.z) / (body.vz / 10)) >> 1;
        if (flightTicks == 0) {
            return;
        }
        int impulse = -MainCanvas.toFixed(drag * 10) / flightTicks;
        int decay = MainCanvas.divFixed(body.vz, topSpeed);
        int impulseLift = MainCanvas.mulFixedInt(impulse, decay);
        pushX += impulse;
        // Offsets vx by the amount this call's push will add to vx over flightTicks updates via
        // applyPush(), as long as vz stays unchanged.
        body.vx += -impulseLift * flightTicks;
    }

    boolean isAlignedWithTarget() {
        if (target != null) {
            int ballX = MainCanvas.fromFixed(body.x);
            int targetX = MainCanvas.fromFixed(target.x);
            // Aligned means within one step's horizontal travel, |vx| / 10, of the target's x.
            int range = MainCanvas.fromFixed(Math.abs(body.vx) / 10);
            if (ballX >= targetX - range && ballX <= targetX + range) {
                return true;
            }
        }
        return false;
    }

    void setSprite(Sprite sprite) {
        currentSprite = sprite.self();
        spriteLocked = true;
    }

    // Sends the ball at speed/10 px a step to screen point (x, y), at the given height there.
    void kickTo(int x, int y, int speed, int height) {
        // distanceToLane's result is converted back with fromFixed because the Body3D constructor
        // applies toFixed again.
        Body3D target = new Body3D(x, 0, MainCanvas.fromFixed(StadiumScene.distanceToLane(y)));
        // Steps needed at speed / 10 per step, at least 1, so the division at the end never
        // divides by zero.
        int steps = Math.max(1, MainCanvas.fromFixed(body.distanceTo(target)) * 10 / speed);
        stop();
        body.steerToward(target, speed);
        // The 5 * s * (s - 1) term adds back the drop of a constant per-step deceleration over s
        // steps. E.g. height 0 and s = 4 give vy = 60 / 4 = 15.
        body.setVy((10 * height + 5 * steps * (steps - 1)) / steps);
    }
}
