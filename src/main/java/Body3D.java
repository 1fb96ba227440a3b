/**
 * A tweened 3D body for entities that need a height and physics impulses.
 * x and z are horizontal; y is altitude. All fields are fixed-point.
 */
class Body3D implements LookupTables {
    int x;
    int y;
    int z;
    int vx;
    int vy;
    int vz;
    boolean enabled;

    // Depth beyond which a Ball switches to its small sprite.
    public static final int smallSpriteDepth = StadiumScene.distanceToLane(151);

    // Scale applied to vx and vz by dampen().
    public static final int dampStep = MainCanvas.toFixed(45) / 50;

    public static final int drag = MainCanvas.toFixed(45) / 50;

    // |vx| and |vz| below this are set to zero by zeroSmallVelocity().
    public static final int stopEpsilon = MainCanvas.toFixed(10) / 10;

    Body3D(int x, int y, int z) {
        this.x = MainCanvas.toFixed(x);
        this.y = MainCanvas.toFixed(y);
        this.z = MainCanvas.toFixed(z);
        vz = vy = vx = 0;
    }

    /**
     * Copies position only and leaves velocity at zero; copyVelocityTo carries the motion over.
     */
    Body3D(Body3D other) {
        x = other.x;
        y = other.y;
        z = other.z;
        vz = vy = vx = 0;
    }

    Body3D copy() {
        return new Body3D(this);
    }

    void copyVelocityTo(Body3D other) {
        other.vx = vx;
        other.vy = vy;
        other.vz = vz;
    }

    void step() {
        // Each call moves by a tenth of the velocity.
        x += vx / 10;
        y += vy / 10;
        z += vz / 10;
    }

    // Normalizes the fixed-point offset to target, then scales by speed.
    void steerToward(Body3D target, int speed) {
        // Squares are taken of whole-unit offsets rather than fixed-point ones.
        int dx = MainCanvas.fromFixed(target.x - x);
        int dy = MainCanvas.fromFixed(target.y - y);
        int dz = MainCanvas.fromFixed(target.z - z);
        int distance = MainCanvas.sqrtFixed(dx * dx + dy * dy + dz * dz);
        // A zero distance returns early, which skips the division and leaves velocity unchanged.
        if (distance <= 0) {
            return;
        }

        // Scaling each axis by speed/distance gives a vector of about the given speed; an offset
        // of (3, 0, 4) at speed 10 gives roughly (6, 0, 8).
        int scale = MainCanvas.divFixed(MainCanvas.toFixed(speed), distance);
        setVelocity(MainCanvas.mulFixedInt(dx, scale),
                MainCanvas.mulFixedInt(dy, scale),
                MainCanvas.mulFixedInt(dz, scale));
    }

    void steerToward(int targetX, int targetY, int targetZ, int speed) {
        steerToward(new Body3D(targetX, targetY, targetZ), speed);
    }

    int speed() {
        int sx = MainCanvas.fromFixed(vx);
        int sy = MainCanvas.fromFixed(vy);
        int sz = MainCanvas.fromFixed(vz);
        return MainCanvas.sqrtFixed(sx * sx + sy * sy + sz * sz);
    }

    void setVelocity(int vx, int vy, int vz) {
        this.vx = MainCanvas.toFixed(vx);
        this.vy = MainCanvas.toFixed(vy);
        this.vz = MainCanvas.toFixed(vz);
    }

    void setVy(int vy) {
        this.vy = MainCanvas.toFixed(vy);
    }

    // Scales the horizontal velocity.
    void applyDamping(int scale) {
        vx = MainCanvas.mulFixedInt(vx, scale);
        vz = MainCanvas.mulFixedInt(vz, scale);
        // Without this, repeated damping may never reach exactly zero, and isMoving would stay
        // true.
        zeroSmallVelocity();
    }

    void dampen() {
        applyDamping(dampStep);
    }

    void stop() {
        vz = vy = vx = 0;
    }

    void zeroSmallVelocity() {
        if (Math.abs(vx) < stopEpsilon) {
            vx = 0;
        }
        if (Math.abs(vz) < stopEpsilon) {
            vz = 0;
        }
    }

    boolean isMoving() {
        // Vertical velocity is not considered.
        return vx != 0 || vz != 0;
    }

    int distanceTo(Body3D other) {
        int dx = MainCanvas.fromFixed(other.x - x);
        int dy = MainCanvas.fromFixed(other.y - y);
        int dz = MainCanvas.fromFixed(other.z - z);
        return MainCanvas.sqrtFixed(dx * dx + dy * dy + dz * dz);
    }
}
