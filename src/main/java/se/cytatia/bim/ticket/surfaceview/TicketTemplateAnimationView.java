/*
 * Draws an animated ticket background on a SurfaceView: a horizontal two-colour gradient covered
 * by a translucent grid of arrow bitmaps, rotated to an AnimationDirection angle and scrolled
 * along it. The surface callbacks drive the lifecycle: surfaceCreated starts an AnimThread, and
 * surfaceDestroyed stops and joins it. For each frame the thread holds the SurfaceHolder lock,
 * advances the grid offset and repaints the locked canvas. setTemplate and removeBackgroundColor
 * change the colours and direction and set initCoord, so the next physics step rebuilds the grid
 * size and start offset for the current view size.
 */
package se.cytatia.bim.ticket.surfaceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.ticket.AnimationDirection;

public class TicketTemplateAnimationView extends SurfaceView implements SurfaceHolder.Callback {

    private AnimThread _thread;
    /**
     * When true, the next physics step recomputes tile counts, step size and start offset from the
     * current view and bitmap size. It is set by template changes, surface size changes and thread
     * start, and cleared by the animation thread.
     */
    boolean initCoord = true;
    private TicketPattern template = null;
    private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;
    /**
     * Both defaults are the same opaque grey, so the gradient is flat until setTemplate supplies
     * two different colours.
     */
    private int startColor = 0xff808080;
    private int endColor = 0xff808080;
    ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

        @Override
        public Shader resize(int width, int height) {
            LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[]{
                    startColor, endColor
            }, new float[]{
                    0.3f, 0.7f
            }, Shader.TileMode.CLAMP);
            return lg;
        }
    };

    private Context context;

    /**
     * Render loop for the surface. It owns the grid position and step state, which only it reads
     * and writes, and it reads the view's colours, direction and initCoord each frame.
     */
    class AnimThread extends Thread {

        /**
         * These flags are written from the UI thread and read in run(), so they are volatile.
         */
        private volatile boolean _run = false;
        private volatile boolean _pause = false;

        public static final int STATE_PLAY = 0;
        public static final int STATE_RUNNING = 1;
        public int mState = STATE_PLAY;

        private final int FRAMES_PER_SECOND = 60;
        /**
         * Number of physics steps for one tile cycle. speed is the tile step divided by this, so
         * the grid shifts one tile in 45 steps, about 0.73 s at 16 ms per frame.
         */
        private final int ANIMATION_SPEED_FACTOR = 45;
        /**
         * Integer division: 1000 / 60 gives 16 ms, so frames are scheduled about 62.5 times per
         * second rather than exactly 60.
         */
        private final int SKIP_TICKS = 1000 / FRAMES_PER_SECOND;

        private SurfaceHolder _surfaceHolder;
        private Paint paint = new Paint();

        Resources mRes;

        float speed = 6.7f;

        /**
         * Distance travelled since the grid last wrapped back to its start offset; it is compared
         * against tileWidth.
         */
        private float moveSpeed = 0;

        /**
         * Translation of the grid origin, applied to the canvas before rotation.
         */
        float x = 0;
        float y = 0;

        float tileWidth = 0;
        float tileHeight = 0;
        Bitmap bitmapDroid;
        /**
         * Tile counts along the rotated axes, sized so the rotated grid still covers the view.
         */
        int col = 0;
        int row = 0;
        /**
         * Magnitudes of the start offset; each direction picks its own signs when assigning x and
         * y.
         */
        float initx = 0;
        float inity = 0;
        float xdP = 0;
        float ydP = 0;

        Bitmap bitmapDroid2;

        Drawable sprite;
        int framesSkipped;

        int sleepTime;
        long beginTime; // scheduled time of the current frame
        long timeDiff; // time left until the next frame is due

        public AnimThread(SurfaceHolder surfaceHolder, Context context) {

            _surfaceHolder = surfaceHolder;

            mRes = context.getResources();

            // Decoded once per thread; a new thread is built after each surface recreation, so it
            // decodes again.
            bitmapDroid = BitmapFactory.decodeResource(mRes, R.drawable.skanetrafiken_ticket_verification_arrow);
        }

        private void drawBackground(Canvas canvas) {
            // The gradient runs left to right across the view width. startColor is solid up to
            // 30%, it blends to endColor by 70%, and CLAMP holds endColor beyond that.
            LinearGradient lg = new LinearGradient(0, 0, getWidth(), 0, new int[]{
                    startColor, endColor
            }, new float[]{
                    0.3f, 0.7f
            }, Shader.TileMode.CLAMP);

            Paint paint = new Paint();
            paint.setDither(true);
            paint.setShader(lg);
            // drawPaint fills the whole canvas, so the previous frame's tiles are painted over
            // before the new grid is drawn.
            canvas.drawPaint(paint);
        }

        public void onDraw(Canvas canvas) {
            // lockCanvas can return null when the surface is unavailable; in that case nothing is
            // drawn for the frame.
            if (canvas != null) {
                drawBackground(canvas);

                // Canvas.rotate turns clockwise for positive angles, so these negative angles turn
                // the grid counterclockwise by the named degree.
                switch (animationDirection) {
                    case MOVE_0_DEG:
                        onDrawAnimation(canvas, 0);
                        break;
                    case MOVE_45_DEG:
                        onDrawAnimation(canvas, -45);
                        break;
                    case MOVE_90_DEG:
                        onDrawAnimation(canvas, -90);
                        break;
                    case MOVE_135_DEG:
                        onDrawAnimation(canvas, -(90 + 45));
                        break;
                    case MOVE_180_DEG:
                        onDrawAnimation(canvas, -180);
                        break;
                    case MOVE_225_DEG:
                        onDrawAnimation(canvas, -(180 + 45));
                        break;
                    case MOVE_270_DEG:
                        onDrawAnimation(canvas, -(180 + 90));
                        break;
                    case MOVE_315_DEG:
                        onDrawAnimation(canvas, -(180 + 90 + 45));
                        break;

                }

                return;
            }
        }

        public void onDrawAnimation(Canvas canvas, int degree) {

            // Translating first makes the rotation pivot on the moving point (x, y), so the whole
            // rotated grid slides with the physics offset.
            canvas.translate(x, y);
            canvas.rotate(degree);

            // Tiles are laid edge to edge from the rotated origin, col by row, each at bitmap-size
            // pitch.
            for (int i = 0; i < col; i++) {
                for (int j = 0; j < row; j++) {
                    canvas.drawBitmap(bitmapDroid, i * bitmapDroid.getWidth(), j * bitmapDroid.getHeight(), paint);
                }
            }
        }

        public void onPhysics() {

            // Passes the current direction in, so the setup switch and the step switch inside one
            // call work on the same value.
            switch (animationDirection) {
                case MOVE_0_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_0_DEG);
                    break;
                case MOVE_45_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_45_DEG);
                    break;
                case MOVE_90_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_90_DEG);
                    break;
                case MOVE_135_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_135_DEG);
                    break;
                case MOVE_180_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_180_DEG);
                    break;
                case MOVE_225_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_225_DEG);
                    break;
                case MOVE_270_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_270_DEG);
                    break;
                case MOVE_315_DEG:
                    onPhysicsAnimationCalc(AnimationDirection.MOVE_315_DEG);
                    break;

            }
        }

        public void onPhysicsAnimationCalc(AnimationDirection direction) {
            // initCoord is written from the UI thread (setTemplate, surfaceChanged, startThread)
            // and read here on the animation thread; setTemplate writes it under the holder lock.
            if (initCoord) {

                // Integer division, then doubling plus a margin. For a 1080 px wide view and a 100
                // px bitmap: 2160 / 100 = 21, plus 4 gives 25 columns.
                col = (getWidth() * 2) / bitmapDroid.getWidth() + 4;
                row = (getHeight() * 2) / bitmapDroid.getHeight() + 4;

                // Both factors are about 0.7071, so for diagonal directions one tile step is about
                // 0.707 of the bitmap size in x and in y. Combined, that is one bitmap width along
                // the diagonal, which is the spacing of the rotated grid.
                tileWidth = (float) (Math.sin(0.785398163) * bitmapDroid.getWidth());
                tileHeight = (float) (Math.cos(0.785398163) * bitmapDroid.getHeight());

                // For a 100 px bitmap: tileWidth ≈ 70.71 and speed ≈ 1.571 px per step.
                speed = tileWidth / ANIMATION_SPEED_FACTOR;
                paint.setAntiAlias(true);
                // Alpha 50 of 255 keeps the arrows faint over the gradient.
                paint.setAlpha(50);

                switch (direction) {
                    case MOVE_0_DEG: {
                        initx = bitmapDroid.getWidth() * 1.5f;
                        inity = (bitmapDroid.getHeight() * 1) / 2;
                        x = -initx;
                        y = -inity;
                        // Straight horizontal motion repeats after a full bitmap width, so the
                        // diagonal value is replaced.
                        tileWidth = bitmapDroid.getWidth();
                        tileHeight = bitmapDroid.getHeight();
                        speed = tileWidth / ANIMATION_SPEED_FACTOR;
                    }
                    break;
                    case MOVE_45_DEG: {
                        initx = bitmapDroid.getWidth() * 3;
                        // Starts the grid half its own height below the origin, so the 45-degree
                        // rotation sweeps it across the view.
                        inity = (bitmapDroid.getHeight() * row) / 2.0f;
                        x = -initx;
                        y = inity;

                    }
                    break;
                    case MOVE_90_DEG: {
                        // Integer division, so the remainder of the height is dropped before
                        // conversion to float.
                        initx = bitmapDroid.getHeight() / 3;
                        inity = bitmapDroid.getWidth() * 4;
                        x = -initx;
                        y = inity;
                        tileWidth = bitmapDroid.getWidth();
                        tileHeight = bitmapDroid.getHeight();
                        speed = tileWidth / ANIMATION_SPEED_FACTOR;
                    }
                    break;
                    case MOVE_135_DEG: {
                        initx = (row / 2) * bitmapDroid.getHeight();
                        inity = (col / 2) * bitmapDroid.getWidth();
                        x = +initx;
                        y = +inity;
                    }
                    break;
                    case MOVE_180_DEG: {
                        initx = bitmapDroid.getWidth() * 1.5f;
                        inity = (bitmapDroid.getHeight() * 1) / 2;
                        x = +initx;
                        y = -inity;
                        tileWidth = bitmapDroid.getWidth();
                        tileHeight = bitmapDroid.getHeight();
                        speed = tileWidth / ANIMATION_SPEED_FACTOR;
                    }
                    break;
                    case MOVE_225_DEG: {
                        initx = (getWidth() * 2);
                        inity = (getHeight());
                        x = +initx;
                        y = -inity;
                    }
                    break;
                    case MOVE_315_DEG: {
                        initx = getWidth() / 2;
                        inity = (getHeight() * 2);
                        x = +initx;
                        y = -inity;
                    }
                    break;
                }
                // Cleared only after the counts, speed and start offsets are all set, so each
                // later step uses one consistent setup.
                initCoord = false;
            }
            // Moves the grid by speed per step along the direction. Once it has moved a full
            // tileWidth, it jumps back near the start offset, which shows the same picture because
            // the grid repeats every tile.
            switch (direction) {
                case MOVE_0_DEG: {
                    // Wraps when the accumulated distance is within 0.01 of a tile. With speed ≈
                    // 1.571 and tileWidth ≈ 70.71, the 46th call finds moveSpeed = 45 × speed and
                    // wraps.
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = -initx + moveSpeed + speed * 2f;
                        y = -inity;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        x += speed;
                        y = -inity;
                    }
                }
                break;
                case MOVE_45_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        // After subtracting the tile, moveSpeed holds only the overshoot. The new
                        // position is the start offset plus that overshoot plus two steps, and
                        // moveSpeed then restarts from zero.
                        moveSpeed -= tileWidth;

                        x = -initx + moveSpeed + speed * 2f;
                        y = inity - moveSpeed - speed * 2f;
                        moveSpeed = 0;
                    } else {
                        // Moving x up and y down by the same amount follows the grid's column axis
                        // after a −45° rotation: (+0.707w, −0.707w) per tile.
                        moveSpeed += speed;

                        x += speed;
                        y -= speed;
                    }
                }
                break;
                case MOVE_90_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = -initx;
                        y = inity - moveSpeed - speed * 2f;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        y -= speed;
                    }
                }
                break;
                case MOVE_135_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = initx - moveSpeed - speed * 2f;
                        y = inity - moveSpeed - speed * 2f;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        x -= speed;
                        y -= speed;
                    }
                }
                break;
                case MOVE_180_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = initx - moveSpeed - speed * 2f;
                        y = -inity;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        x -= speed;
                        y = -inity;
                    }
                }
                break;
                case MOVE_225_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = initx - moveSpeed - speed * 2f;
                        y = -inity + moveSpeed + speed * 2f;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        x -= speed;
                        y += speed;
                    }
                }
                break;
                case MOVE_315_DEG: {
                    if (tileWidth - moveSpeed < 0.01) {
                        moveSpeed -= tileWidth;

                        x = initx + moveSpeed + speed * 2f;
                        y = -inity + moveSpeed + speed * 2f;
                        moveSpeed = 0;
                    } else {
                        moveSpeed += speed;

                        x += speed;
                        y += speed;
                    }
                }
                break;
            }
        }

        public void pauseAnimation(boolean pause) {
            _pause = pause;
        }

        @Override
        @SuppressLint("WrongCall")
        public void run() {
            // Frames are scheduled on a fixed timeline; a late frame runs an extra physics step to catch up
            beginTime = SystemClock.elapsedRealtime();
            // The loop ends once setRunning(false) is seen. surfaceDestroyed relies on this to
            // join the thread.
            while (_run) {
                if (!_pause) {

                    Canvas c = null;
                    try {
                        // The canvas is locked before the holder monitor is taken; the finally
                        // block posts it even if drawing throws.
                        c = _surfaceHolder.lockCanvas(null);

                        // setTemplate synchronizes on the same holder, so a new direction and
                        // initCoord land between frames, never midway through a physics step or
                        // draw.
                        synchronized (_surfaceHolder) {
                            onPhysics();
                            onDraw(c);
                            // The schedule advances by a fixed 16 ms from the previous target
                            // rather than from now, so sleep overruns do not accumulate.
                            beginTime += SKIP_TICKS;
                            timeDiff = beginTime - SystemClock.elapsedRealtime();
                            if (timeDiff >= 0) {
                                try {
                                    // The sleep happens while the canvas is still locked and the
                                    // monitor is held. The frame is posted only after its slot
                                    // ends, and setTemplate waits through the sleep.
                                    sleep(timeDiff);
                                } catch (InterruptedException e) {

                                }
                            } else {
                                // When behind schedule, one extra physics step is taken without
                                // drawing, so the next frame shows the grid two steps further on.
                                onPhysics();
                            }
                        }
                    } finally {
                        if (c != null) {
                            _surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }

                } else {
                    try {
                        // While paused, the thread polls every 30 ms instead of spinning. Note
                        // that beginTime is restarted after each poll, so the frames right
                        // after resuming do not run a catch-up.
                        sleep(30);
                    } catch (InterruptedException e) {
                    }
                    beginTime = SystemClock.elapsedRealtime();
                }
            }
        }

        public void setRunning(boolean run) {
            _run = run;
        }

    }

    /**
     * Registers this view for surface callbacks, which start and stop the animation thread; the
     * context is kept for building the thread later.
     */
    public TicketTemplateAnimationView(Context context) {
        super(context);
        getHolder().addCallback(this);
        this.context = context;
    }

    public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors register the surface callback, so the thread starts with the surface.
        getHolder().addCallback(this);
        this.context = context;
        setFocusable(true);
    }

    public AnimThread getThread() {
        return _thread;
    }

    public void onResume() {
    }

    /**
     * Ignored when no thread exists, e.g. before the surface is created or after it is destroyed.
     */
    public void pauseAnimation(boolean pause) {
        if (_thread != null) {
            _thread.pauseAnimation(pause);
        }
    }

    /**
     * Restores the flat grey background and default direction, and forces the grid to be rebuilt
     * for that direction.
     */
    public void removeBackgroundColor() {
        animationDirection = AnimationDirection.MOVE_45_DEG;
        startColor = 0xff808080;
        endColor = 0xff808080;
        initCoord = true;
    }

    public void setTemplate(TicketPattern template) {
        if (template != null) {
            this.template = template;
            // At least two colours are needed: index 0 is the left colour and index 1 the right
            // one.
            int[] colors = this.template.getColors();

            startColor = colors[0];
            endColor = colors[1];

            // Holding the holder lock keeps the animation thread from seeing the new direction
            // together with offsets computed for the old one.
            synchronized (getHolder()) {
                animationDirection = template.getAnimationDirection();
                initCoord = true;
            }
        } else {
            removeBackgroundColor();
        }
    }

    /**
     * If a thread already exists, only its run flag and initCoord are set. Otherwise a new thread
     * is created and started, and it rebuilds its grid on its first step.
     */
    public void startThread() {
        if (_thread != null) {
            _thread.setRunning(true);
            initCoord = true;
        } else {
            _thread = new AnimThread(getHolder(), context);

            _thread.setRunning(true);
            _thread.start();
            initCoord = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change alters the tile counts and start offsets, which depend on getWidth and
        // getHeight, so they are recomputed on the next step.
        initCoord = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop, then retries join until it completes without interruption, so no frame
        // touches the surface after this returns.
        boolean retry = true;
        if (_thread != null) {
            _thread.setRunning(false);
            while (retry) {
                try {
                    _thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
        // Cleared so the next surfaceCreated builds a fresh thread; a finished Thread cannot be
        // started again.
        _thread = null;
    }
}
