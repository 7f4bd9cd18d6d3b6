/*
 * Paints a faint, tilted grid of arrow tiles that keeps sliding over a two-colour horizontal
 * gradient background. A template is passed to setTemplate, which posts it through MyHandler. The
 * template is applied later on the thread whose Looper the handler was bound to when the view was
 * built. Applying it stores the colours and direction and sets initCoord, so the next physics step
 * rebuilds the grid layout. Each onDraw then advances the grid offsets unless the view is paused
 * or stopped, draws the grid and calls invalidate to request the next frame.
 */
package se.cytatia.bim.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;

public class TicketTemplateAnimationView extends View {

	private static final boolean DEBUG = false;
	private final String TAG = "TicketTemplateAnimationView";
	boolean initCoord = true;
	private boolean _pause = true;
	private boolean isInited = false;
	private Resources mRes;
	private Bitmap bitmapDroid;
	private final int ANIMATION_SPEED_FACTOR = 33;
	private int startColor;
	private int endColor;
	private float x = 0, y = 0;
	private float xD = 0, xWidth = 0;
	private float yHeight = 0;
	private int col = 0;
	private int row = 0;
	private float initx = 0, inity = 0;
	private Paint paint = new Paint();
	private float speed = 0;
	private float moveSpeed = 0;

	private boolean firstFrameSetUp;
	private boolean templateLoaded;
	private boolean stopped;
	/**
	 * Reads startColor and endColor when the drawable asks for a shader at its current size. The
	 * colour stays at startColor up to 30% of the width, blends to endColor by 70% and is clamped
	 * beyond that.
	 */
	ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
		@Override
		public Shader resize(int width, int height) {
			LinearGradient lg = new LinearGradient(0, 0, width, 0, new int[] { startColor, endColor },
					new float[] { 0.3f, 0.7f }, Shader.TileMode.CLAMP);
			return lg;
		}
	};
	protected static final int SET_NEW_TEMPLATE = 257;
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Holds the view only weakly, so a pending message does not keep a discarded view alive; if
	 * the view is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<TicketTemplateAnimationView> weakRef;

		public MyHandler(TicketTemplateAnimationView view) {
			weakRef = new WeakReference<TicketTemplateAnimationView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			TicketTemplateAnimationView view = weakRef.get();

			if (view == null) {
				return;
			}
			switch (msg.what) {
			case SET_NEW_TEMPLATE:
				// A null template is ignored here, so clearing the template goes through
				// setNoTemplate, which calls setNewTemplate directly.
				if (msg.obj != null) {
					view.setNewTemplate((TicketPattern) msg.obj);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;

	public TicketTemplateAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCoord = true;
		mRes = context.getResources();
		init();

	}

	public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCoord = true;
		mRes = context.getResources();
		init();
	}

	public TicketTemplateAnimationView(Context context) {
		super(context);
		initCoord = true;
		mRes = context.getResources();
		init();
	}

	private void init() {
		isInited = true;
		// Decoded once per view; its width and height set the grid cell size and the slide
		// distance per cycle.
		bitmapDroid = BitmapFactory.decodeResource(mRes, R.drawable.skanetrafiken_ticket_verification_arrow);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackgroundGradientColor() {

		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(sf);
		// setBackground exists only from API 16, so older devices use the deprecated setter.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			setBackground(paintDrawable);
		} else {
			setBackgroundDrawable(paintDrawable);
		}
	}

	/**
	 * Only the first two entries of getColors are used, so the array needs at least two. A null
	 * pattern falls back to a flat grey background.
	 */
	private void setNewTemplate(TicketPattern ticketPattern) {
		if (ticketPattern != null) {
			int[] colorArray = ticketPattern.getColors();
			startColor = colorArray[0];
			endColor = colorArray[1];
			initCoord = true;
			animationDirection = ticketPattern.getAnimationDirection();
			setBackgroundGradientColor();
		} else {
			removeBackgroundColor();
		}
		templateLoaded = true;
	}

	/**
	 * The canvas origin is moved to the current offset and then rotated about it, so the whole
	 * grid of row by col tiles moves and tilts together.
	 */
	public void drawAnimation(Canvas canvas, int angle) {

		// get angle for draw rotate
		canvas.translate(x, y);
		canvas.rotate(angle);
		// draw the bitmap grid
		for (int i = 0; i < row; i++) {

			for (int j = 0; j < col; j++) {
				canvas.drawBitmap(bitmapDroid, j * bitmapDroid.getWidth(), i * bitmapDroid.getHeight(), paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (templateLoaded) {
			if (!isInited) {
				init();
				isInited = true;
			}

			// Because && binds tighter than ||, the first frame always gets positions computed,
			// and later frames advance only while neither stopped nor paused. The view starts
			// paused, so it shows a still grid until pauseAnimation(false) is called.
			if (!firstFrameSetUp || !stopped && !(_pause == true)) {

				onPhysics();
				firstFrameSetUp = true;
			}
			onDrawAnimation(canvas);

			if (!stopped) {
				// Requesting a redraw from inside onDraw keeps the frame loop running;
				// stopAnimation ends it after the current frame.
				invalidate();
			}
		}
	}

	public void onDrawAnimation(Canvas canvas) {
		if (canvas != null) {
			drawAnimation(canvas, animationDirection.getValue());
		}
	}

	public void onPhysics() {
		physicsAnimationCalc(animationDirection, animationDirection.getValue());
	}

	public void pauseAnimation(boolean pause) {
		_pause = pause;
	}

	public void physicsAnimationCalc(AnimationDirection direction, int angle) {
		// first time set up
		if (initCoord) {
			// 0.785398163 is pi/4, so xD is the tile width times sin 45°. For a 100 px tile, xD ≈
			// 70.71 and speed ≈ 2.14 px, so one slide cycle takes about 33 frames.
			xD = (float) (bitmapDroid.getWidth() * Math.sin(0.785398163));
			speed = xD / ANIMATION_SPEED_FACTOR;
			paint.setAntiAlias(true);
			// 38 out of 255 gives the tiles roughly 15% opacity.
			paint.setAlpha(38);
			xWidth = (float) (Math.sin(Math.toRadians(angle)) * getWidth());
			yHeight = (float) (Math.cos(Math.toRadians(angle)) * getHeight());
			// Spans twice the rotated width plus four spare tiles, so the tilted grid still covers
			// the view as it slides.
			col = (int) ((Math.abs(xWidth * 2) / bitmapDroid.getWidth()) + 4);
			row = (int) ((Math.abs(xWidth * 2) / bitmapDroid.getHeight()) + 4);

			switch (direction) {
			case MOVE_45_DEG:
				initx = 3 * bitmapDroid.getWidth();
				inity = yHeight / 2;
				x = -initx;
				y = inity;
				break;
			case MOVE_0_DEG:
				// Integer division truncates. A 1080 px wide view with a 100 px tile gives 2160 /
				// 100 = 21, plus 4, for 25 columns.
				col = (int) ((getWidth() * 2 / bitmapDroid.getWidth()) + 4);
				row = (int) ((getHeight() * 2 / bitmapDroid.getHeight()) + 4);
				initx = bitmapDroid.getWidth();
				inity = bitmapDroid.getHeight() / 2;
				x = -initx;
				y = -inity;
				xD = bitmapDroid.getWidth();
				speed = xD / ANIMATION_SPEED_FACTOR;
				break;
			case MOVE_90_DEG:
				initx = bitmapDroid.getHeight() / 3;
				inity = 4 * bitmapDroid.getWidth();
				x = -initx;
				y = inity;
				xD = bitmapDroid.getWidth();
				speed = xD / ANIMATION_SPEED_FACTOR;
				break;
			case MOVE_135_DEG:
				initx = getWidth() / 1.5f;
				inity = getWidth() + bitmapDroid.getHeight();
				x = initx;
				y = inity;
				break;
			case MOVE_225_DEG:
				initx = getWidth() * 2;
				inity = 0;
				x = initx;
				y = -inity;
				break;
			case MOVE_315_DEG:
				initx = 0;
				inity = getWidth();
				x = initx;
				y = -inity;
				break;
			}
			initCoord = false;
		}
		switch (direction) {
		case MOVE_45_DEG:
			// Once the accumulated offset is within 0.01 of xD, the grid jumps back to its start
			// position. It keeps the leftover offset plus two steps, instead of drifting further
			// off the view.
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = -initx + moveSpeed + speed * 2;
				y = inity - moveSpeed - speed * 2;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				x += speed;
				y -= speed;
			}
			break;
		case MOVE_0_DEG:
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = -initx + moveSpeed + speed * 2;
				y = -inity;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				x += speed;
				y = -inity;
			}
			break;
		case MOVE_90_DEG:
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = -initx;
				y = inity - moveSpeed - speed * 2;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				y -= speed;
			}
			break;
		case MOVE_135_DEG:
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = initx - moveSpeed - speed * 2;
				y = inity - moveSpeed - speed * 2;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				x -= speed;
				y -= speed;
			}
			break;
		case MOVE_225_DEG:
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = initx - moveSpeed - speed * 2;
				y = -inity + moveSpeed + speed * 2;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				x -= speed;
				y += speed;
			}
			break;
		case MOVE_315_DEG:
			if (xD - moveSpeed < 0.01) {
				moveSpeed -= xD;
				x = initx + moveSpeed + speed * 2;
				y = -inity + moveSpeed + speed * 2;
				moveSpeed = 0;
			} else {
				moveSpeed += speed;
				x += speed;
				y += speed;
			}
			break;
		}
	}

	public void removeBackgroundColor() {
		animationDirection = AnimationDirection.MOVE_45_DEG;
		// The same opaque grey at both gradient stops gives a flat grey background.
		startColor = 0xFF808080;
		endColor = 0xFF808080;
		initCoord = true;
		setBackgroundGradientColor();
	}

	public void setNoTemplate() {
		setNewTemplate(null);
	}

	/**
	 * The template is applied later on the handler's Looper rather than inside this call.
	 */
	public void setTemplate(TicketPattern ticketPattern) {
		Message msg = new Message();
		msg.what = SET_NEW_TEMPLATE;
		msg.obj = ticketPattern;
		mHandler.sendMessage(msg);
	}

	/**
	 * Nothing in the view clears this flag, so once set, the frame loop stays stopped.
	 */
	public void stopAnimation() {
		this.stopped = true;
	}
}
