// A single tracked point with a current and a target position: a stepped
// move, an easing move, a timed move, and a velocity. Coordinates are
// fixed-point values.
class TweenPoint implements LookupTables {
    int x;
    int y;

    int targetX;
    int targetY;

    int velX;
    int velY;

    long startTime;
    long endTime;

    /**
     * Steps remaining for stepMove(); each call spends one.
     */
    int stepsLeft;
    int stepX;
    int stepY;
    /**
     * Divisor for stepEase(); halved near the target to speed up arrival.
     */
    int easeSteps;

    boolean moving;

    TweenPoint(int x, int y) {
        this.x = MainCanvas.toFixed(x);
        this.y = MainCanvas.toFixed(y);
        targetX = this.x;
        targetY = this.y;
    }

    TweenPoint copy() {
        // Truncates to whole units, and the copy starts with its target at that position and no
        // velocity.
        return new TweenPoint(MainCanvas.fromFixed(x), MainCanvas.fromFixed(y));
    }

    void moveTo(TweenPoint target, int steps) {
        startMove(MainCanvas.fromFixed(target.x), MainCanvas.fromFixed(target.y), steps);
    }

    void startMove(int tx, int ty, int steps) {
        targetX = MainCanvas.toFixed(tx);
        targetY = MainCanvas.toFixed(ty);
        stepsLeft = steps;
        moving = true;
        if (steps == 0) {
            x = targetX;
            y = targetY;
            moving = false;
        }
    }

    void startEase(int tx, int ty, int steps) {
        targetX = MainCanvas.toFixed(tx);
        targetY = MainCanvas.toFixed(ty);
        easeSteps = steps;
        moving = true;
        if (easeSteps == 0) {
            x = targetX;
            y = targetY;
            moving = false;
        }
    }

    void stepEase() {
        int dx;
        int dy;

        if (easeSteps <= 0) {
            moving = false;
            return;
        }

        // Each ease step covers 1/easeSteps of the remaining gap, so moves slow as they near the
        // target.
        dx = (targetX - x) / easeSteps;
        dy = (targetY - y) / easeSteps;
        // Once integer division leaves no progress on either axis, snap to the target so the ease
        // always finishes.
        if (dx == 0 && dy == 0) {
            x = targetX;
            y = targetY;
            easeSteps = 0;
            moving = false;
            return;
        }

        x += dx;
        y += dy;

        // Within a pixel of the target on both axes: halve the remaining steps.
        if (Math.abs(MainCanvas.fromFixed(targetX) - MainCanvas.fromFixed(x)) <= 1
                && Math.abs(MainCanvas.fromFixed(targetY) - MainCanvas.fromFixed(y)) <= 1) {
            easeSteps >>= 1;
        }
    }

    void stepMove() {
        if (stepsLeft <= 0) {
            moving = false;
            return;
        }

        stepsLeft--;
        if (stepsLeft <= 0) {
            x = targetX;
            y = targetY;
            moving = false;
            return;
        }

        // Divides the remaining gap by the steps left. E.g. a gap of 90 with 3 steps left after
        // the decrement moves 30, then 30, then snaps.
        x += (targetX - x) / stepsLeft;
        y += (targetY - y) / stepsLeft;
    }

    void startTimedMove(int tx, int ty, long durationTicks, long now) {
        targetX = MainCanvas.toFixed(tx);
        targetY = MainCanvas.toFixed(ty);
        if (durationTicks > 0) {
            // Per-tick step, truncated. Any remainder is made up by the snap to target once
            // endTime passes.
            stepX = (int) ((targetX - x) / durationTicks);
            stepY = (int) ((targetY - y) / durationTicks);
            moving = true;
        } else {
            x = targetX;
            y = targetY;
            moving = false;
        }
        startTime = now;
        endTime = now + durationTicks;
    }

    void advanceTo(long now) {
        int elapsed = (int) (now - startTime);

        if (now < endTime) {
            // Applies the ticks since the previous call, and startTime is then reset so they are
            // not counted twice.
            x += stepX * elapsed;
            y += stepY * elapsed;
        } else {
            x = targetX;
            y = targetY;
            moving = false;
        }
        startTime = now;
    }

    void setVelocity(int vx, int vy) {
        velX = MainCanvas.toFixed(vx);
        velY = MainCanvas.toFixed(vy);
    }

    void applyVelocity() {
        // Velocity is in tenths of a unit per call, matching Body3D.step().
        x += velX / 10;
        y += velY / 10;
    }
}
