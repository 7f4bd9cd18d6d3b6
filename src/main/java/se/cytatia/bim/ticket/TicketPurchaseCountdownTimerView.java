/*
 * Draws a countdown dial at the right edge of the view, vertically centered: a white circle
 * outline with a filled white wedge that grows clockwise from twelve o'clock by the current angle.
 * CircleAngleAnimation moves that angle linearly from the value held when the animation was built
 * to a target, writing it back through setAngle on every frame. Sizes are fixed in dp at
 * construction, which requires an Activity context for the tablet check.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import se.cytatia.bim.util.GUIUtils;

public class TicketPurchaseCountdownTimerView extends View {

    /**************************************************
     * UI ELEMENTS
     **************************************************/
    private Paint paint;
    private float angle;

    private float circlePaddingRight;
    private float circleRadius;
    private float circleStrokeWidth;
    private int circleBorderColor = Color.WHITE;


    /**************************************************
     * CLASS MEMBERS
     **************************************************/
    private OnBimTimer listener;
    private Context context;


    public TicketPurchaseCountdownTimerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    /**************************************************
     * LOCAL METHODS
     **************************************************/
    private void drawArc(final Canvas canvas) {
        final RectF oval = new RectF();
        // The oval is a square of side 2r whose right edge sits circlePaddingRight in from the
        // view's right edge, centered on half the height; drawBackground uses the same center, so
        // the wedge fills the ring.
        oval.set(getWidth() - circleRadius * 2- circlePaddingRight, getHeight() / 2 - circleRadius,
                getWidth() - circlePaddingRight, getHeight() / 2 + circleRadius);
        paint.setColor(circleBorderColor);
        paint.setStrokeWidth(circleStrokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Start angle 270 is the top of the circle and a positive sweep runs clockwise; useCenter
        // true closes the arc through the center, making a filled pie slice. An angle of 90 covers
        // the top-right quarter.
        canvas.drawArc(oval, 270, angle, true, paint);
    }

    private void drawBackground(final Canvas canvas) {
        paint.setColor(circleBorderColor);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleStrokeWidth);
        paint.setAntiAlias(true);
        // Only the outline is stroked here, so the circle stays hollow where the wedge has not yet
        // reached.
        canvas.drawCircle(getWidth() - circleRadius - circlePaddingRight, getHeight() / 2, circleRadius, paint);
    }

    private void init() {
        paint = new Paint();
        float circle_padding_right = 10;

        // Phones below density 2 get half the right padding, 5 dp instead of 10.
        if(!GUIUtils.isTablet((Activity)context) && context.getResources().getDisplayMetrics().density<2){
            circle_padding_right = 5;
        }
        circleRadius = GUIUtils.convertDpToPixel(70,context);
        circleStrokeWidth = GUIUtils.convertDpToPixel(3,context);
        circlePaddingRight = GUIUtils.convertDpToPixel(circle_padding_right,context);
    }


    /**************************************************
     * GETTERS
     **************************************************/
    public float getAngle() {
        return angle;
    }


    /**************************************************
     * OVERRIDDEN METHODS
     **************************************************/
    @Override
    protected void onDraw(final Canvas canvas) {
        // The background comes first, then the wedge, so the filled slice paints over the ring.
        drawBackground(canvas);
        drawArc(canvas);
    }


    /**************************************************
     * SETTERS
     **************************************************/
    public void setAngle(final float angle) {
        this.angle = angle;
    }

    public void setListener(final OnBimTimer listener) {
        this.listener = listener;
    }


    /**************************************************
     * INNER CLASSES
     **************************************************/
    public static class CircleAngleAnimation extends Animation {

        private float oldAngle;
        private float newAngle;

        private TicketPurchaseCountdownTimerView circle;

        public CircleAngleAnimation(final TicketPurchaseCountdownTimerView circle, final int newAngle) {
            this.circle = circle;
            // The start angle is read once here, so a later setAngle does not change where this
            // animation begins.
            oldAngle = circle.getAngle();
            this.newAngle = newAngle;
            this.setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            // Linear interpolation: from 0 to 360, an interpolatedTime of 0.25 gives 90 degrees.
            final float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
            circle.setAngle(angle);
            // Asks for a layout pass after each frame's angle change.
            circle.requestLayout();
        }
    }
}
