/*
 * Shows a countdown as HH:MM:SS text on the left and, on the right, a ring that fills clockwise
 * from the top as a pie wedge. updateCountDownTime sets the remaining time and the wedge angle
 * from the elapsed share of the total time. Each updatePhysics call is one second: it grows the
 * wedge and takes 1000 ms off the remaining time. When the wedge is full, or time runs out past
 * 300°, the view switches to an expired look, with a thicker red ring, a slash and red zero text,
 * and tells the listener. The view schedules neither ticks nor redraws itself, so a caller drives
 * both.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.GUIUtils;

public class TicketValidTimerView extends View {

	private int textSize = 0;

	private float circleRadius = 0;
	private float circlePaddingRight = 0;
	private int circleBorderColor = 0xFFCECECE;
	private int circleBorderColorMarked = 0xFFCECECE;
	private float circleStrokeWidth = 0;
	private float textPaddingLeft = 0;
	private Context context;
	private int color_2 = Color.BLACK;
	private OnBimTimer listener;

	public void setCalbackListener(OnBimTimer listner) {
		listener = listner;
	}

	private float angle = 0;

	private Paint paint;
	long millisUntilFinished;
	float angelPerSecond = 0;
	private Typeface faceArial;

	private boolean isCanceled = false;
	private boolean isIniated = false;

	public TicketValidTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Draws in a square of side twice the radius that sits circlePaddingRight from the right edge
	 * and is centred vertically. The wedge starts at 270° (the top), sweeps by angle and is filled
	 * through the centre.
	 */
	private void drawArc(Canvas canvas) {
		if (!isCanceled) {
			RectF rectf = new RectF();
			rectf.set(getWidth() - (circleRadius * 2) - circlePaddingRight, getHeight() / 2 - circleRadius, getWidth()
					- circlePaddingRight, getHeight() / 2 + circleRadius);
			paint.setColor(circleBorderColorMarked);
			paint.setStrokeWidth(circleStrokeWidth);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(0xFF);
			canvas.drawArc(rectf, 270, angle, true, paint);
		}

	}

	private void drawBackground(Canvas canvas) {
		paint.setColor(circleBorderColor);
		paint.setAlpha(0xFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(circleStrokeWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(getWidth() - circleRadius - circlePaddingRight, getHeight() / 2, circleRadius, paint);

		if (isCanceled) {
			float d = circleRadius;
			float x = getWidth() - circleRadius - circlePaddingRight;
			float y = getHeight() / 2;
			// Dividing by √2 puts both slash ends on the circle at 45°. For a 36 px radius, d ≈
			// 25.5 px.
			d = (float) (d / Math.sqrt(2));
			canvas.drawLine(x - d, y - d, x + d, y + d, paint);
		}
	}

	private void drawTime(Canvas canvas) {
		String text = timeStat();
		if (isCanceled) {
			paint.setColor(getResources().getColor(R.color.red));
		} else {
			paint.setColor(color_2);
		}
		paint.setAlpha(0xFF);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		paint.setTypeface(faceArial);
		paint.setAntiAlias(true);
		// Adding a third of the text size to the middle height lowers the baseline so the digits
		// sit roughly centred vertically.
		canvas.drawText(text, textPaddingLeft, getHeight() / 2 + textSize / 3, paint);
	}

	private void init() {

		paint = new Paint();
		float circlePaddingValue = 10;
		float textPaddingLeftValue = 10;
		float textSizeValue = 34;

		// Phones below density 2 get smaller text and padding. The context must be an Activity for
		// this cast.
		if (!GUIUtils.isTablet((Activity) context) && context.getResources().getDisplayMetrics().density < 2) {

			textSizeValue = 30;
			circlePaddingValue = 5;
			textPaddingLeftValue = 5;
		}
		// Global values are sp
		textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, textSizeValue);

		faceArial = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/arial.ttf");

		circleRadius = GUIUtils.convertDpToPixel(18, context);
		circleStrokeWidth = GUIUtils.convertDpToPixel(3, context);
		circlePaddingRight = GUIUtils.convertDpToPixel(circlePaddingValue, context);
		textPaddingLeft = GUIUtils.convertDpToPixel(textPaddingLeftValue, context);

	}

	private String timeStat() {
		String time = null;
		if (!isCanceled & isIniated) {
			// For example, 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05".
			long hours = millisUntilFinished / (60 * 60 * 1000);
			long mins = (millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000);
			long secs = ((millisUntilFinished % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

			String hrsStr = String.valueOf(hours);
			String minStr = String.valueOf(mins);
			String secStr = String.valueOf(secs);
			if (hours < 10) {
				hrsStr = "0" + hrsStr;
			}
			if (mins < 10) {
				minStr = "0" + minStr;
			}
			if (secs < 10) {
				secStr = "0" + secStr;
			}

			time = hrsStr + ":" + minStr + ":" + secStr;
		} else {
			time = "00:00:00";
		}

		return time;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawArc(canvas);
		drawTime(canvas);
	}

	// startTime is the total validity time, timeLeft the remaining time, both in milliseconds
	public void updateCountDownTime(long startTime, long timeLeft) {
		millisUntilFinished = timeLeft;
		long secondsComeThoug = (startTime - timeLeft) / 1000;
		// For a 600,000 ms total with 540,000 ms left, 60 s have passed and each second is 0.6°.
		// The wedge is then 60 × 0.6 + 0.6 = 36.6°. A startTime of 0 makes the step infinite.
		angelPerSecond = 360 / (startTime / 1000f);
		angle = (secondsComeThoug * angelPerSecond) + angelPerSecond;
		isCanceled = false;
		isIniated = true;
		updatePhysics();
	}

	public void updatePhysics() {
		// The listener must be set before this point is reached. The expired switch happens only
		// once, because isCanceled blocks it afterwards.
		if (!isCanceled && (angle >= 360 || (millisUntilFinished <= 0 && angle > 300))) {
			circleBorderColor = getResources().getColor(R.color.red);
			circleStrokeWidth = GUIUtils.convertDpToPixel(4, context);
			isCanceled = true;
			listener.onElapsedTime();
		} else if (millisUntilFinished >= 0) {
			angle += angelPerSecond;
		}

		// After the remaining time passes the negative threshold, this fires on every later tick,
		// not only once.
		if (millisUntilFinished <= -(BimConstants.getInstance().getTimeToAnimateTemplateAfterExpirationMillis())) {
			listener.onElapsedAnimationTime();
		}

		// Counting down starts only after updateCountDownTime has run.
		if (isIniated) {
			millisUntilFinished -= 1000;
		}
	}
}
