/*
 * Drives a full-screen MIDP game on its own thread. The constructor starts run, which idles until
 * the first showNotify; then, each frame, it checks for resizes, handles pause and resume, paces
 * time, calls stepGame, runs the sound player once and waits for paint. Key events from the event
 * thread go into a pending buffer under keyLock, and endFrame swaps that buffer into the one the
 * key queries read. The static appState goes from 0 to 3 when the loop starts and to 4 on
 * shutdown, which stops the loop. paint draws only when the loop asks, centring the game and
 * blacking out the borders when dirty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends Canvas implements Runnable {
    /**
     * Set by the constructor and cleared only when run leaves its main loop normally with appState
     * at 4.
     */
    public static BaseMidlet instance;
    private long startMs;

    static Thread gameThread;
    /**
     * 0 after construction, 3 once run enters its loop, 4 after shutdown. It is volatile because
     * the event thread and the game thread both read it.
     */
    private static volatile byte appState;
    /**
     * Set by showNotify; run polls it every 50 ms before doing any setup.
     */
    private static volatile boolean showStarted;
    private long lastTime;

    protected MIDlet midlet;

    SoundPlayer soundPlayer;

    private boolean initialized;
    boolean dirtyA;
    private boolean vibrateOn;
    private boolean dirtyC;

    private boolean sizeDirty;

    private Object keyLock = new Object();
    /**
     * Device key code bound to each slot. Slot 0 is never matched because setKey and resetKeyState
     * start at index 1.
     */
    private static final int[] keyCodes = new int[64];
    /**
     * Per-slot bytes: the low six bits count presses, bit 64 marks the key as held and bit 128
     * marks a release. keyState is what the queries read, and keyStateNext collects new events;
     * both are only touched under keyLock.
     */
    private byte[] keyState = new byte[64];
    private byte[] keyStateNext = new byte[64];
    private int pollA = 1;
    private int pollB = 1;
    private int pollC = 1;
    private boolean keyChanged;
    private boolean keyChangedPrev;
    private static byte keyMask = 63;

    private final Object syncLock = new Object();

    private static int instanceCount;


    
    /**
     * Length in ms of the last frame as clamped by updateTiming, between minFrameMs and
     * maxFrameMs.
     */
    private int frameMs = 10;
    private int minFrameMs = 10;
    private int maxFrameMs = 100;
    /**
     * When set, the next updateTiming discards the elapsed time, so a long pause or hidden spell
     * is not reported as one huge frame.
     */
    private boolean resetTiming;
    /**
     * Accumulated shortfall below minFrameMs, kept within -500..500; once it passes 40 the loop
     * sleeps to pay it back.
     */
    private int lagMs;
    private int baseMin = minFrameMs;
    private int baseMax = 100;

    private int canvasWidth;
    private int canvasHeight;
    private int offsetX;
    private int offsetY;
    private static int screenWidth;

    private static int screenHeight;

    /**
     * A value of 0 or less makes setSize use the full screen size.
     */
    private int requestedWidth = -1;
    private int requestedHeight = -1;

    /**
     * -1 means nothing pending, 1 a hide and 2 a show. The event thread writes it under the
     * gameThread monitor, and processPending consumes it.
     */
    private volatile int pendingState = -1;
    /**
     * Copy of dirty taken when a paint is requested, so that paint knows whether to redraw the
     * black borders.
     */
    private volatile boolean fullRedraw;
    private volatile boolean dirty;
    /**
     * Set by run before repaint and cleared by paint once the game is drawn; run waits on this
     * handshake.
     */
    private volatile boolean paintPending;
    private volatile long pauseStartMs;
    /**
     * Starts as 2 (shown), so the first pending event makes processPending send the pause event 1.
     */
    private int lastState = 2;

    // Device key codes bound to each key slot
    static {
        keyCodes[1] = -1;
        keyCodes[2] = -3;
        keyCodes[3] = 35;
        keyCodes[4] = -8;
        keyCodes[5] = -4;
        keyCodes[6] = -2;
        keyCodes[8] = -5;
        keyCodes[9] = -10;
        keyCodes[10] = 42;
        // Slots 4 and 15 share code -8, so one press of that key updates both slots.
        keyCodes[15] = -8;
        // digit keys 0-9
        for (int i = 0; i < 10; i++) {
            keyCodes[16 + i] = 48 + i;
        }
        keyCodes[27] = -6;
        keyCodes[29] = -7;
        instanceCount = 1;
    }

    public abstract void paintGame(Graphics graphics);

    public abstract void stepGame();

    void onTick() {
    }

    /**
     * Zero or negative requests return at once. Waits of 50 ms or more yield first, and an
     * interrupt just ends the sleep early.
     */
    public static void sleepMs(int ms) {
        if (ms <= 0) {
            return;
        }
        if (ms >= 50) {
            Thread.yield();
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void appendInt(StringBuffer buffer, int value) {
        appendInt(buffer, value, 0);
    }

    /**
     * Inserts the decimal text at the buffer's current end, so it behaves as an append with zero
     * padding to minDigits.
     */
    public static void appendInt(StringBuffer buffer, int value, int minDigits) {
        appendInt(buffer, value, minDigits, buffer.length());
    }

    /**
     * Inserts the decimal form of value at pos, padded with leading zeros to at least minDigits.
     * Because every digit is inserted at the same pos, the digits produced later, which are more
     * significant, land in front of the earlier ones.
     */
    public static void appendInt(StringBuffer buffer, int value, int minDigits, int pos) {
        int divisor;
        if (value < 0) {
            value = -value;
            // The sign goes in first and pos moves past it, so the digits and padding end up after
            // the '-'.
            buffer.insert(pos, '-');
            pos++;
        }
        if (value < 65536) {
            do {
                // For values below 65536, multiplying by 52429 and shifting right by 19 gives
                // value / 10. For example, 123 * 52429 >>> 19 = 12.
                divisor = (value * 52429) >>> 19;
                // value minus divisor*10 (built from the shifts by 3 and 1) is the last digit. For
                // 123 with minDigits 5, the buffer grows "3", "23", "123", and the padding below
                // then gives "00123".
                buffer.insert(pos, (char) (48 + (value - ((divisor << 3) + (divisor << 1)))));
                minDigits--;
                value = divisor;
            } while (value != 0);
            while (minDigits > 0) {
                buffer.insert(pos, '0');
                minDigits--;
            }
            return;
        }
        // Values of 65536 and above use StringBuffer's own int insertion, and minDigits is not
        // applied.
        buffer.insert(pos, value);
    }

    /**
     * The first call turns vibration and both flags on; later calls leave every value unchanged.
     */
    synchronized void initPrefs(boolean changed) {
        if (!this.initialized) {
            this.initialized = true;
            this.dirtyA = true;
            this.vibrateOn = true;
            this.dirtyC = true;
        }
    }

    public final boolean isVibrateEnabled() {
        initPrefs(false);
        return this.vibrateOn;
    }

    /**
     * Only acts on a real change. The isVibrateEnabled call also makes sure the defaults are
     * loaded before the new value is written.
     */
    public final void setVibrateEnabled(boolean enabled) {
        if (isVibrateEnabled() != enabled) {
            this.vibrateOn = enabled;
            initPrefs(true);
        }
    }

    /**
     * Does nothing when vibration is off. Any Throwable from the device call is swallowed, so a
     * missing vibrator cannot stop the game thread.
     */
    public final void vibrate(int duration) {
        if (isVibrateEnabled()) {
            try {
                Display.getDisplay(this.midlet).vibrate(duration);
            } catch (Throwable th) {
            }
        }
    }

    private void onStart() {
    }

    private void onFrameStart() {
    }

    /**
     * Publishes the key events gathered since the last call and starts a fresh pending buffer. It
     * runs under keyLock so that events from the event thread cannot land mid-swap.
     */
    public void endFrame() {
        synchronized (this.keyLock) {
            onFrameEnd();
            // Swapping the arrays avoids copying: the pending buffer becomes the readable one and
            // the old readable one is reused for pending.
            byte[] buffer = this.keyState;
            this.keyState = this.keyStateNext;
            this.keyStateNext = buffer;
            for (int i = 0; i < 64; i++) {
                // The new pending byte keeps only the held bit of the just-published state, so
                // press counts and releases are reported for one frame only.
                this.keyStateNext[i] = (byte) (this.keyState[i] & 64);
                // A slot pressed this frame is shown as held even if it was also released in the
                // same frame, so a quick tap still reads as pressed once.
                if ((this.keyState[i] & 63) != 0) {
                    this.keyState[i] = (byte) (this.keyState[i] | 64);
                }
            }
            this.keyChangedPrev = this.keyChanged;
            this.keyChanged = false;
            this.pollA = 1;
            this.pollB = 1;
            this.pollC = 1;
            afterSwap();
        }
    }

    /**
     * Clears what the queries read. A key held at the moment of the reset gets a release (bit 128)
     * in the pending buffer, so the next endFrame reports it as released rather than leaving it
     * stuck down.
     */
    public void resetKeyState() {
        int i;
        synchronized (this.keyLock) {
            for (i = 1; i < 64; i++) {
                if ((this.keyState[i] & 64) != 0) {
                    this.keyStateNext[i] = Byte.MIN_VALUE;
                } else {
                    this.keyStateNext[i] = (byte) 0;
                }
                this.keyState[i] = (byte) 0;
            }
            this.keyChanged = false;
            this.keyChangedPrev = false;
            this.pollA = 1;
            this.pollB = 1;
            this.pollC = 1;
        }
    }

    /**
     * True when the published byte has a nonzero press count, that is, the slot was pressed at
     * least once in the last published frame.
     */
    public boolean isKeyPressed(byte keyCode) {
        return testKey(keyCode, (byte) 63);
    }

    /**
     * Byte.MIN_VALUE is the 128 release bit.
     */
    public boolean isKeyReleased(byte keyCode) {
        return testKey(keyCode, Byte.MIN_VALUE);
    }

    /**
     * Returns keyCode itself for 1..63 and -1 for anything else, which keyStateOf treats as never
     * pressed.
     */
    private int keyIndex(int keyCode) {
        if (keyCode == 0 || keyCode >= 64 || keyCode < 0) {
            keyCode = -1;
        } else if (keyCode < 0) {
            keyCode = 63 - keyCode;
        }
        return keyCode;
    }

    private boolean testKey(byte keyCode, byte mask) {
        if ((keyStateOf(keyCode) & mask) != 0) {
            return true;
        }
        return false;
    }

    private byte keyStateOf(byte keyCode) {
        int index = keyIndex(keyCode);
        byte state = 0;
        if (index >= 0) {
            state = this.keyState[index];
        }
        return state;
    }

    /**
     * The mapped code goes both into the slot table and to the Canvas handler.
     */
    protected void keyPressed(int keyCode) {
        int k = mapKey(keyCode);
        setKey(k, true);
        super.keyPressed(k);
    }

    protected void keyReleased(int keyCode) {
        int k = mapKey(keyCode);
        setKey(k, false);
        super.keyReleased(k);
    }

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * A key code of 0 is ignored. Every slot bound to the code is updated, so one physical key can
     * drive several slots.
     */
    private void setKey(int keyCode, boolean pressed) {
        int i;
        if (keyCode != 0) {
            synchronized (this.keyLock) {
                if (pressed) {
                    i = 0;
                    this.keyChanged = true;
                }
                for (i = 1; i < 64; i++) {
                    // A press is applied only if the slot is not already held in the pending
                    // buffer, so repeated press events without a release do not add to the count.
                    if (keyCodes[i] == keyCode && (!pressed || (this.keyStateNext[i] & 64) == 0)) {
                        applyKey(i, pressed);
                    }
                }
            }
        }
    }

    /**
     * On a press, the count goes up and the held bit is set. A release is recorded only if the
     * slot was held, replacing the held bit with the release bit and keeping the count.
     */
    private void applyKey(int index, boolean pressed) {
        byte count = (byte) (this.keyStateNext[index] & 63);
        if (pressed) {
            // The count saturates at 63 so that it never spills into the flag bits.
            if (count < (byte) 63) {
                count = (byte) (count + 1);
            }
            this.keyStateNext[index] = (byte) (count | 64);
            this.keyChanged = true;
        } else if ((this.keyStateNext[index] & 64) != 0) {
            this.keyStateNext[index] = (byte) (count | 128);
        }
    }

    private int mapKey(int keyCode) {
        return keyCode;
    }

    private void onFrameEnd() {
    }

    void pollEvents() {
    }

    private void afterSwap() {
    }

    private void onInit() {
    }

    private void onResume() {
    }

    private void onResize() {
    }

    private void onStateReset() {
    }

    public int getFrameMs() {
        return this.frameMs;
    }

    /**
     * Orders baseMin and baseMax and clamps them, so the minimum is at least 0 and the maximum at
     * least 1. With the defaults, 10 and 100, the results are 10 and 100.
     */
    private void computeTiming() {
        this.minFrameMs = Math.min(this.baseMin, this.baseMax);
        this.minFrameMs = Math.max(this.minFrameMs, 0);
        this.maxFrameMs = Math.max(this.baseMin, this.baseMax);
        this.maxFrameMs = Math.max(this.maxFrameMs, 1);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Measures the time since the previous call, raises it to minFrameMs and clamps it to
     * maxFrameMs for frameMs. It sleeps when frames have been running consistently short of the
     * minimum.
     */
    private void updateTiming() {
        long now = now();
        if (this.resetTiming) {
            this.resetTiming = false;
            this.frameMs = this.minFrameMs;
            this.lagMs = 0;
        } else {
            int elapsed = (int) (now - this.lastTime);
            // target is the frame time to report. A negative elapsed (clock moved back) leaves
            // target at minFrameMs.
            int target = elapsed;
            if (elapsed < this.minFrameMs) {
                target = this.minFrameMs;
            }
            if (elapsed < 0) {
                elapsed = 0;
            }
            // delta is the shortfall below minFrameMs and is never negative here. For example,
            // with a minimum of 10, a 2 ms frame adds 8 to lagMs.
            int delta = target - elapsed;
            if (delta > 250) {
                delta = 250;
            } else if (delta < -250) {
                delta = -250;
            }
            this.lagMs += delta;
            if (this.lagMs > 500) {
                this.lagMs = 500;
            } else if (this.lagMs < -500) {
                this.lagMs = -500;
            }
            // After six 2 ms frames, lagMs is 48. It then gains the elapsed 2 to reach 50, the
            // thread sleeps 50/8 = 6 ms, and subtracting the real 8 ms since the last frame (with
            // exact timers) leaves 42.
            if (this.lagMs > 40) {
                this.lagMs -= -elapsed;
                sleepMs(this.lagMs / 8);
                now = now();
                int spent = Math.max((int) (now - this.lastTime), 0);
                this.lagMs += -spent;
            }
            // A 300 ms frame reports 100 with the default maximum, which keeps game steps bounded
            // after stalls.
            if (target > this.maxFrameMs) {
                this.frameMs = this.maxFrameMs;
            } else {
                this.frameMs = target;
            }
        }
        this.lastTime = now;
    }

    private final void preUpdate() {
    }

    private void onPreStart() {
    }

    private void onUpdate() {
    }

    private void onPaintStart() {
    }

    /**
     * Drawing happens only while run has set paintPending, so repaints the system asks for outside
     * that handshake draw nothing.
     */
    public final void paint(Graphics graphics) {
        boolean changed = true;
        // When the canvas is hidden or has no Graphics, dirty is set so that the next visible
        // frame redraws the borders.
        if (!isShown() || graphics == null) {
            this.dirty = true;
        } else if (this.paintPending) {
            getScreenWidth();
            getScreenHeight();
            // changed ends up false when the screen and the game area differ in size, which is the
            // case that needs borders and an offset.
            if (!(screenWidth == this.canvasWidth && screenHeight == this.canvasHeight)) {
                changed = false;
            }
            if (!changed) {
                if (this.fullRedraw) {
                    // Example: on a 240x302 screen with a 240x240 area, offsetY is 31 and stripe
                    // is 31, so the bands fill rows 0..30 and 271..301.
                    int stripe = ((screenHeight - this.canvasHeight) + 1) >>> 1;
                    // -16777216 is opaque black in ARGB; setColor uses its low 24 bits.
                    graphics.setColor(-16777216);
                    if (stripe > 0) {
                        if (this.offsetY > 0) {
                            graphics.fillRect(0, 0, screenWidth, this.offsetY);
                        }
                        graphics.fillRect(0, screenHeight - stripe, screenWidth, stripe);
                    }
                    int gutter = ((screenWidth - this.canvasWidth) + 1) >>> 1;
                    if (gutter > 0) {
                        if (this.offsetX > 0) {
                            graphics.fillRect(0, this.offsetY, this.offsetX, this.canvasHeight);
                        }
                        graphics.fillRect(screenWidth - gutter, this.offsetY, gutter, this.canvasHeight);
                    }
                }
                // From here on the game draws in its own coordinates, with 0,0 at the top-left of
                // the centred area.
                graphics.translate(this.offsetX, this.offsetY);
            }
            applyClipRegion(graphics);
            paintGame(graphics);
            // Clearing the flag tells run's wait loop that the frame has been drawn.
            this.paintPending = false;
        }
    }

    /**
     * Stores the requested size, so later screen changes can reapply it, and centres the area on
     * the current screen. Non-positive sizes mean the full screen.
     */
    public void setSize(int width, int height) {
        this.dirty = true;
        this.requestedWidth = width;
        this.requestedHeight = height;
        int sw = getScreenWidth();
        int sh = getScreenHeight();
        if (width <= 0) {
            width = sw;
        }
        if (height <= 0) {
            height = sh;
        }
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.offsetX = sw - width;
        this.offsetY = sh - height;
        // For a negative gap, adding 1 before the arithmetic shift rounds toward zero: -5 becomes
        // -2 rather than -3, while 63 still becomes 31.
        if (this.offsetX < 0) {
            this.offsetX++;
        }
        if (this.offsetY < 0) {
            this.offsetY++;
        }
        this.offsetX >>= 1;
        this.offsetY >>= 1;
        onResize();
    }

    public void applyClipRegion(Graphics graphics) {
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void requestRepaint() {
        this.dirty = true;
    }

    /**
     * Runs on the event thread. It only sets flags; the game thread does the actual resize in
     * checkResize.
     */
    protected void sizeChanged(int width, int height) {
        requestRepaint();
        this.sizeDirty = true;
    }

    /**
     * If the screen size really changed, sends event 4; onAppEvent in this class takes no action
     * for 4.
     */
    private void checkResize() {
        if (this.sizeDirty) {
            if (updateScreenSize()) {
                onAppEvent(4);
            }
            this.sizeDirty = false;
        }
    }

    /**
     * A 320x222 canvas is used as is; any other size is treated as 240x302. The requested size is
     * reapplied only when the stored screen size changes, and the method returns whether it did.
     */
    private boolean updateScreenSize() {
        boolean changed;
        if (getWidth() == 320 && getHeight() == 222) {
            changed = screenWidth != 320 || screenHeight != 222;
            if (changed) {
                screenWidth = 320;
                screenHeight = 222;
            }
        } else {
            changed = screenWidth != 240 || screenHeight != 302;
            if (changed) {
                screenWidth = 240;
                screenHeight = 302;
            }
        }
        if (changed) {
            setSize(this.requestedWidth, this.requestedHeight);
        }
        return changed;
    }

    /**
     * Event 3 shuts down and destroys the MIDlet once. Events 0, 1 and 2 force a border redraw,
     * restart frame timing and clear key state, so keys held across a pause or start do not carry
     * over.
     */
    public void onAppEvent(int eventId) {
        if (eventId == 3) {
            // If shutdown has already happened, the call returns here so the MIDlet is not
            // destroyed twice.
            if (appState == 4) {
                return;
            }
            shutdown();
            this.midlet.notifyDestroyed();
        }
        if (eventId == 0 || eventId == 1 || eventId == 2) {
            this.dirty = true;
            this.resetTiming = true;
            resetKeyState();
            onStateReset();
        }
    }

    /**
     * Setting appState to 4 makes run stop at its next check. The sprite cache and the sound
     * player are released here.
     */
    private void shutdown() {
        appState = (byte) 4;
        gameThread = null;
        SpriteLoader.flushCache();
        if (this.soundPlayer != null) {
            this.soundPlayer.shutdown();
        }
    }

    public final void hideNotify() {
        onVisibilityChange(1);
    }

    /**
     * Setting showStarted releases run's initial wait, so the game loop starts only after the
     * first show.
     */
    public final void showNotify() {
        onVisibilityChange(2);
        showStarted = true;
    }

    /**
     * Ignored after shutdown. Hide (1) and show (2) are recorded only while the loop runs
     * (appState 3), with a timestamp for processPending; before that they are dropped. Any other
     * event goes straight to onAppEvent.
     */
    public void onVisibilityChange(int eventId) {
        if (appState == 4) {
            return;
        }
        if (eventId == 3) {
            onAppEvent(eventId);
        } else if (eventId == 1 || eventId == 2) {
            if (appState == 3) {
                if (gameThread == null) {
                    this.pendingState = eventId;
                    this.pauseStartMs = System.currentTimeMillis();
                    return;
                }
                // Locking on the thread object pairs with processPending, which checks and clears
                // pendingState under the same monitor.
                synchronized (gameThread) {
                    this.pendingState = eventId;
                    this.pauseStartMs = System.currentTimeMillis();
                }
                return;
            }
            return;
        } else {
            onAppEvent(eventId);
        }
    }

    /**
     * Runs on the game thread and blocks while a pause is pending. The first pending event stops
     * all sound and sends pause event 1. A hide is simply consumed; a show waits until the canvas
     * is visible and 750 ms have passed since the last visibility change, then sends events 2 and
     * 5.
     */
    private void processPending() {
        while (this.pendingState != -1) {
            // lastState keeps the pause event from repeating when a new hide or show arrives while
            // the loop is still waiting.
            if (this.lastState != 1) {
                if (this.soundPlayer != null) {
                    this.soundPlayer.stopChannel(-1);
                }
                onAppEvent(1);
                this.lastState = 1;
            }
            Thread th = gameThread;
            if (th == null) {
                return;
            }
            synchronized (th) {
                // Clearing under the lock means a show recorded just now by the event thread is
                // not lost.
                if (this.pendingState == 1) {
                    this.pendingState = -1;
                }
            }
            // Waits while a show is recorded but the canvas is not yet visible.
            while (this.pendingState == 2 && !isShown()) {
                sleepMs(50);
            }
            while (this.pendingState == 2 && isShown()) {
                // Example: a show at time t resumes no earlier than t+750, checked every 250 ms,
                // so it resumes by about t+1000 with exact timers.
                if (((int) (System.currentTimeMillis() - this.pauseStartMs)) < 750) {
                    sleepMs(250);
                    continue;
                }
                synchronized (th) {
                    // The event thread may have replaced the show with a hide in the meantime;
                    // continue then re-tests the loop condition.
                    if (this.pendingState != 2) {
                        continue;
                    }
                    this.pendingState = -1;
                }
                if (this.soundPlayer != null) {
                    this.soundPlayer.stopChannel(-1);
                }
                // Resume is reported as event 2 and then event 5, after sound has been stopped
                // again.
                onAppEvent(2);
                this.lastState = 2;
                onAppEvent(5);
            }
        }
    }

    private final void onBeforeTick() {
    }

    private final void onAfterTick() {
    }

    /**
     * Game loop body. Setup events run only after the first show, and the loop runs until appState
     * becomes 4.
     */
    public final void run() {
        while (!showStarted) {
            sleepMs(50);
        }
        onStart();
        onResume();
        onPaintStart();
        onInit();
        // Any resize noticed before start-up is dropped, because updateScreenSize is about to read
        // the size directly.
        this.sizeDirty = false;
        updateScreenSize();
        appState = (byte) 3;
        // Event 0 also sets resetTiming, so the first updateTiming does not measure time from the
        // start of the epoch.
        onAppEvent(0);
        while (appState != 4) {
            checkResize();
            onFrameStart();
            onBeforeTick();
            processPending();
            if (isShown()) {
                updateTiming();
                onAfterTick();
                onUpdate();
                onTick();
                stepGame();
                // stepGame may have shut the game down; returning here stops sound and painting on
                // a shut-down game.
                if (appState == 4) {
                    return;
                }
                if (!(this.soundPlayer == null || !isShown())) {
                    preUpdate();
                    this.soundPlayer.run();
                }
                if (appState == 4) {
                    return;
                }
                if (isShown()) {
                    // Takes the current dirty flag for this paint and clears it, so requests made
                    // during painting carry over to the next frame.
                    this.fullRedraw = this.dirty;
                    this.dirty = false;
                    this.paintPending = true;
                    long repaintWaitStart = System.currentTimeMillis();
                    // Repeats the repaint request until paint clears paintPending, giving up after
                    // 250 ms or when the canvas is hidden.
                    do {
                        repaint();
                        serviceRepaints();
                        if (!this.paintPending) {
                            break;
                        } else if (((int) (System.currentTimeMillis() - repaintWaitStart)) > 250) {
                            // The frame was not confirmed, so the next one redraws the borders in
                            // full.
                            this.dirty = true;
                            break;
                        } else if (!isShown()) {
                            this.dirty = true;
                            break;
                        } else {
                            Thread.yield();
                            if (!this.paintPending) {
                                break;
                            }
                            sleepMs(20);
                        }
                    } while (this.paintPending);
                    this.paintPending = false;
                }
            } else {
                // While hidden the loop sleeps 100 ms and restarts frame timing, so the invisible
                // time is not counted as a frame.
                sleepMs(100);
                this.resetTiming = true;
            }
            Thread.yield();
        }
        if (appState == 4) {
            instance = null;
        }
    }

    /**
     * Registers this canvas as the instance, resets the static state and starts the game thread.
     * The thread idles in run until showNotify sets showStarted.
     */
    public BaseMidlet(MIDlet midlet) {
        setFullScreenMode(true);
        this.startMs = System.currentTimeMillis();
        instance = this;
        this.midlet = midlet;
        appState = (byte) 0;
        showStarted = false;
        gameThread = new Thread(this);
        gameThread.start();
        computeTiming();
        onPreStart();
        updateScreenSize();
    }
}
