/*
 * Drives one on-field figure: a Body3D position, an Animation picked from game.playerSprites by
 * size, state and direction, and up to three one-shot overlay sprites drawn around it. advanceTime
 * steps physics and animation once per new timestamp. When the current animation sits on its last
 * frame, advanceTime applies a state and direction queued with setPending, swapping in nextBody
 * first. Ball-taking methods link the figure to a ball through busy and the ball's state, and
 * syncCarried/updateCarried keep the ball's body placed relative to this body while busy.
 */
import javax.microedition.lcdui.Graphics;

class Worker implements LookupTables {
	Animation animation;

	PackedImage topOverlay;

	PackedImage auxOverlay;

	PackedImage fxOverlay;

	int screenX;

	int screenY;

	int type;

	Body3D body;

	MainCanvas game;

	Body3D nextBody;

	Body3D target;

	boolean active;

	boolean ready;

	boolean busy;

	boolean paused;

	boolean visible;

	boolean dirty;

	boolean useAltSprite;

	int size;

	int direction;

	int state;

	int spacing;

	int pendingAction;

	int pendingParam;

	boolean hasAuxOverlay;

	long lastTime;

	int wobbleDir;

	int wobble;

	/**
	 * Fields must be assigned before refreshAnimation, which reads game, size, state, direction,
	 * useAltSprite and type; busy, target, nextBody and lastTime keep their old values on reuse.
	 */
	void initialize(MainCanvas game, Body3D body, boolean useAltSprite, int size, int state, int direction, int type) {
	    this.game = game;
	    this.body = body;
	    this.useAltSprite = useAltSprite;
	    this.state = state;
	    this.direction = direction;
	    this.size = size;
	    this.type = type;
	    visible = true;
	    dirty = false;
	    topOverlay = null;
	    auxOverlay = null;
	    fxOverlay = null;
	    active = false;
	    resetPending();
	    refreshAnimation();
	    updateSpacing();
	}

	Worker(MainCanvas game, Body3D body, boolean useAltSprite, int size, int state, int direction, int type) {
	    initialize(game, body, useAltSprite, size, state, direction, type);
	}

	void render(Graphics g, TweenPoint offset) {
	    int animFlags;

	    // Directions 3, 4 and 5 share the frames of 1, 0 and 7 (see refreshAnimation) and are told
	    // apart only by flag 2 here.
	    if (direction == 4 || direction == 3 || direction == 5) {
	        animFlags = 2;
	    } else {
	        animFlags = 0;
	    }
	    if (visible) {
	        // In MIDP Graphics anchors, 33 is BOTTOM|HCENTER and 3 is VCENTER|HCENTER, so in state
	        // 2 the figure is centred on its point instead of standing on it.
	        int anchor = 33;

	        if (state == 2) {
	            anchor = 3;
	        }
	        screenX = MainCanvas.fromFixed(body.x) - MainCanvas.fromFixed(offset.x);
	        // Adds 32 to the lane distance; isOnScreen tests the same point without this 32.
	        screenY = StadiumScene.laneToDistance(body.z) + 32 - MainCanvas.fromFixed(offset.y);
	        if (topOverlay != null) {
	            if (size == 1) {
	                int shiftX = 0;

	                if (state == 2) {
	                    shiftX = trajectoryVectors[direction][0];
	                }

	                int penaltyShiftX = (game.currentMode instanceof PenaltyShotScreen) ? -23 : 0;
	                int penaltyShiftY = (game.currentMode instanceof PenaltyShotScreen) ? 18 : 0;

	                topOverlay.paint(g, screenX + shiftX + penaltyShiftX, screenY - 70 - 32 + penaltyShiftY, 33);
	            } else {
	                topOverlay.paint(g, screenX, screenY - 50 - 32, 33);
	            }
	        }
	        if (hasAuxOverlay) {
	            int overlayX = 0;

	            // In state 3 the ring shifts by the same 66 px that beginSidestep moves nextBody:
	            // +66 facing 0, -66 facing 4.
	            if (state == 3) {
	                if (direction == 0) {
	                    overlayX = 66;
	                } else if (direction == 4) {
	                    overlayX = -66;
	                }
	            } else if (state == 2) {
	                overlayX = trajectoryVectors[direction][0];
	            }
	            auxOverlay.paint(g, screenX + overlayX, screenY - 32, 3);
	        }
	        // Only the body frame is culled; overlays above are painted even when it is off
	        // screen.
	        if (isOnScreen(offset)) {
	            animation.drawFrame(g, screenX, screenY, animation.frame, animation.seqFrame, anchor, animFlags);
	        }
	        if (fxOverlay != null) {
	            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT; states not listed draw no
	            // effect.
	            switch (state) {
	                case 1:
	                case 8:
	                case 9:
	                case 10:
	                case 11:
	                case 16:
	                case 18:
	                    fxOverlay.paint(g, screenX + 30, screenY - 16, 40);
	                    break;
	                case 2:
	                    fxOverlay.paint(g, screenX, screenY - 32, 36);
	                    break;
	                case 5:
	                    fxOverlay.paint(g, screenX + 30, screenY - 16, 40);
	                    // Facing 6 in state 5 adds a second, flag-2 copy 30 px to the left of the
	                    // figure.
	                    if (direction == 6) {
	                        fxOverlay.drawFrame(g, screenX - 30, screenY - 16, fxOverlay.frame, fxOverlay.seqFrame, 36, 2);
	                    }
	                    break;
	            }
	        }
	    }
	}

	void advanceTime(long time) {
	    // Times not above lastTime are ignored, so a repeated call in one tick advances nothing
	    // twice.
	    if (time > lastTime) {
	        lastTime = time;
	        // The queued step fires only when the frame equals frameEnd; nextBody is swapped in
	        // before the new animation is built.
	        if (pendingAction != -1 && animation.frame == animation.frameEnd) {
	            if (nextBody != null) {
	                body = nextBody;
	                nextBody = null;
	            }
	            setStateAndDirection(pendingAction, pendingParam);
	            resetPending();
	        }
	        body.step();
	        animation.update(time);
	        if (topOverlay != null) {
	            topOverlay.updateFrame(time);
	            // Each overlay is dropped once its loopMode reads 0, so the attach methods' single
	            // repeat plays it once.
	            if (topOverlay.loopMode == 0) {
	                topOverlay = null;
	            }
	        }
	        if (hasAuxOverlay) {
	            auxOverlay.updateFrame(time);
	            if (auxOverlay.loopMode == 0) {
	                auxOverlay = null;
	                hasAuxOverlay = false;
	            }
	        }
	        if (fxOverlay != null) {
	            fxOverlay.updateFrame(time);
	            if (fxOverlay.loopMode == 0) {
	                fxOverlay = null;
	            }
	        }
	    }
	}

	void resetPending() {
	    // -1 in pendingAction means nothing is queued.
	    pendingAction = -1;
	    pendingParam = -1;
	}

	void setPending(int action, int param) {
	    pendingAction = action;
	    pendingParam = param;
	}

	void beginWork(Ball holder) {
	    busy = true;
	    holder.state = 1;
	    // Zeroes the ball's height and vertical speed together.
	    holder.body.vy = holder.body.y = 0;
	}

	void endWork(Ball holder) {
	    busy = false;
	    holder.state = 0;
	    holder.visible = true;
	}

	void assignTarget(Body3D idle, Ball holder, int duration) {
	    endWork(holder);
	    // Queues a return to state 1 in the current facing once the state-15 animation ends.
	    setPending(1, direction);
	    int dir;
	    // Facings 0, 1, 7 turn to 7 (size 0) or 1; all others to 5 or 3. E.g. direction 2 at size
	    // 1 gives state 15 with direction 3.
	    if (direction == 0 || direction == 1 || direction == 7) {
	        dir = size == 0 ? 7 : 1;
	    } else {
	        dir = size == 0 ? 5 : 3;
	    }
	    setStateAndDirection(15, dir);
	    holder.body.steerToward(idle, duration);
	}

	void beginDeparture(Ball holder, int action, int param) {
	    busy = false;
	    // The figure takes a copy of the ball's body. nextBody is offset by trajectoryVectors: x
	    // in pixels and z from distance 302 plus the vector's second entry.
	    body = holder.body.copy();
	    nextBody = new Body3D(MainCanvas.fromFixed(body.x) + trajectoryVectors[direction][0], MainCanvas.fromFixed(body.y), MainCanvas.fromFixed(body.z + StadiumScene.distanceToLane(302 + trajectoryVectors[direction][1])));
	    holder.state = 0;
	    holder.visible = true;
	    setState(2);
	    setPending(action, param);
	    animation.loopMode = 1;
	}

	void beginSidestep(int direction) {
	    setStateAndDirection(3, direction);
	    animation.repeatsLeft = 1;
	    animation.loopMode = 1;
	    // this.direction already equals the argument here, since setStateAndDirection ran first.
	    nextBody = body.copy();
	    nextBody.x += MainCanvas.toFixed(this.direction == 0 ? 66 : -66);
	    // Queues state 6 facing the opposite way: (direction + 4) % 8, e.g. 0 becomes 4, 6 becomes
	    // 2.
	    setPending(6, (direction + 4) % 8);
	}

	void beginPause(int direction) {
	    setStateAndDirection(4, direction);
	    animation.repeatsLeft = 1;
	    animation.loopMode = 1;
	}

	void dismiss(Ball holder, int state, int direction) {
	    setStateAndDirection(state, direction);
	    animation.loopMode = 1;
	    holder.visible = false;
	}

	void setTask(int state, int action, int param) {
	    // The argument named state is passed as the direction of state 14.
	    setStateAndDirection(14, state);
	    setPending(action, param);
	    animation.loopMode = 1;
	}

	void beginCarry(Ball holder) {
	    busy = true;
	    // busy must be set before syncCarried, which does nothing otherwise.
	    holder.state = 2;
	    syncCarried(holder);
	    setState(7);
	    animation.loopMode = 1;
	}

	void endCarry(Ball holder) {
	    if (busy) {
	        busy = false;
	        holder.state = 0;
	        setStateAndDirection(0, 6);
	    }
	}

	void syncCarried(Ball holder) {
	    // Replaces the ball's body with a copy of this one, raised 24 px and moved back by the
	    // ball's halfWidth in z.
	    if (busy) {
	        holder.body.stop();
	        holder.body = body.copy();
	        holder.body.y += MainCanvas.toFixed(24);
	        holder.body.z -= MainCanvas.toFixed(holder.halfWidth);
	    }
	}

	void updateCarried(Ball holder) {
	    if (busy) {
	        // Wobble climbs by 4 to 8 and falls by 2 to 0: 0, 4, 8, 6, 4, 2, 0, 4… With wobbleDir
	        // still 0 the first call goes down, clamps at 0 and turns upward.
	        if (wobbleDir == 1) {
	            wobble += 4;
	            if (wobble >= 8) {
	                wobbleDir = -1;
	                wobble = 8;
	            }

	        } else {
	            wobble -= 2;
	            if (wobble <= 0) {
	                wobbleDir = 1;
	                wobble = 0;
	            }
	        }
	        // Each of the 8 directions is 32 angle units apart. The radius is pixels, e.g. size 1
	        // with halfWidth 10 and wobble 4 gives 23+10+4 = 37.
	        int angle = direction * 32;
	        int radius = spacing + holder.halfWidth + wobble;
	        holder.body.x = body.x + radius * MainCanvas.cosFixed(angle);
	        holder.body.z = body.z + radius * MainCanvas.sinFixed(angle);
	        holder.facing = direction;
	        // The ball's frame delay is three quarters of the figure's, e.g. 100 gives 25*3 = 75.
	        holder.currentSprite.frameDelay = (animation.frameDelay >> 2) * 3;
	    }
	}

	void refreshAnimation() {
	    int dir = direction;
	    // Maps mirrored facings onto the three shared sprite directions.
	    switch (dir) {
	        case 4:
	            dir = 0;
	            break;
	        case 3:
	            dir = 1;
	            break;
	        case 5:
	            dir = 7;
	            break;
	    }
	    // Each state owns 8 consecutive entries, so the index is dir + state*8. The last index is
	    // 7 for alt sprites, 1 for type 2, else the mode's frameTick. A new Animation restarts
	    // from its first frame.
	    int animId = state;

	    if (useAltSprite) {
	        animation = new Animation(game.playerSprites[size][dir + animId * 8][7]);
	    } else if (type == 2) {
	        animation = new Animation(game.playerSprites[size][dir + animId * 8][1]);
	    } else {
	        animation = new Animation(game.playerSprites[size][dir + animId * 8][game.currentMode.frameTick]);
	    }
	    updateSpacing();
	}

	void setStateAndDirection(int state, int direction) {
	    // Rebuilds only on a change, so repeated calls do not restart the animation.
	    if (this.state != state || this.direction != direction) {
	        this.direction = direction;
	        this.state = state;
	        refreshAnimation();
	    }
	}

	void setState(int state) {
	    setStateAndDirection(state, direction);
	}

	void setDirection(int direction) {
	    if (this.direction != direction) {
	        this.direction = direction;
	        refreshAnimation();
	    }
	}

	void updateSpacing() {
	    spacing = size == 0 ? 15 : 23;
	}

	boolean isNearTarget() {
	    if (target != null) {
	        int workerX = MainCanvas.fromFixed(body.x);
	        int targetX = MainCanvas.fromFixed(target.x);
	        // The tolerance is a tenth of the horizontal speed; at zero speed the strict tests
	        // below never pass.
	        int range = MainCanvas.fromFixed(Math.abs(body.vx) / 10);

	        if (workerX > targetX - range && workerX < targetX + range) {
	            return true;
	        }
	    }
	    return false;
	}

	boolean isEngaged() {
	    // States 8 through 11 inclusive count as engaged.
	    if (state >= 8 && state <= 11) {
	        return true;
	    }
	    return false;
	}

	void attachAuxOverlay() {
	    hasAuxOverlay = true;
	    auxOverlay = (PackedImage) game.currentMode.successRingSprite.self();
	    auxOverlay.visible = true;
	    // A single repeat lets advanceTime clear the ring after one play.
	    auxOverlay.repeatsLeft = 1;
	}

	void attachTopOverlay() {
	    topOverlay = (PackedImage) game.currentMode.grumbleSprite.self();
	    topOverlay.visible = true;
	    topOverlay.repeatsLeft = 1;
	}

	void attachFxOverlay() {
	    fxOverlay = (PackedImage) game.currentMode.fireSprite.self();
	    fxOverlay.visible = true;
	    // Unlike the other two overlays, the effect also forces an 80 ms frame delay.
	    fxOverlay.frameDelay = 80;
	    fxOverlay.repeatsLeft = 1;
	}

	void resetToPending() {
	    // Applies the queued step at once, without waiting for frameEnd or swapping nextBody.
	    setStateAndDirection(pendingAction, pendingParam);
	    resetPending();
	}

	boolean isOnScreen(TweenPoint offset) {
	    boolean onScreen = false;
	    int px = MainCanvas.fromFixed(body.x) - MainCanvas.fromFixed(offset.x);
	    int py = StadiumScene.laneToDistance(body.z) - MainCanvas.fromFixed(offset.y);
	    int height = size == 0 ? 50 : 70;
	    int width = size == 0 ? 30 : 60;
	    // Tests a box centred on px, extending height above py, against a 240 by 302 area. E.g.
	    // size 0 is visible while px lies strictly between -15 and 255.
	    if (px + (width >> 1) > 0 && px - (width >> 1) < 240 && py > 0 && py - height < 302) {
	        onScreen = true;
	    }
	    return onScreen;
	}

}
