/*
 * Shows a bitmap as a square: onMeasure shrinks the view to its shorter side, and setImageBitmap
 * stores the bitmap, takes the whole of it as the source, recomputes the centered destination
 * through onSizeChanged and invalidates. onDraw then paints the bitmap into that destination and,
 * once setDisabled(true) has been called, draws a line across it.
 */
package se.cytatia.bim.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Super duper basic image view for displaying Aztec barcode.
 * The bitmap is drawn square and centered, without anti-aliasing;
 * a disabled barcode is crossed out with a red line.
 */
public class AztecImageView extends View {
    private static final String TAG = AztecImageView.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int DISABLED_STROKE_DP_SIZE = 5;
    
    private Paint mBitmapPaint;
    private Bitmap mSrcBitmap;
    private Rect mDstRect = new Rect();
    private Rect mSrcRect;
    private Paint mDisabledPaint;
    private boolean mDisabled;

    public AztecImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(false);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mSrcBitmap != null) {
            canvas.drawBitmap(mSrcBitmap, mSrcRect, mDstRect, mBitmapPaint);
        }
        
        if(mDisabled) {
            // The diagonal runs from bottom-left to top-right of the destination rectangle;
            // mDisabledPaint exists here because mDisabled only becomes true through setDisabled,
            // which creates that paint.
            canvas.drawLine(mDstRect.left, mDstRect.bottom, mDstRect.right, mDstRect.top, mDisabledPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured 400 by 300 becomes 300 by 300.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The destination rectangle is computed here and again by setImageBitmap.
        if(mSrcBitmap != null) {
            int size = Math.min(w, h);
            
            mDstRect.set(0,0,size, size);
            // Example: w=300 and h=200 give size 200 and an offset of (50, 0), so the rectangle
            // spans 50,0 to 250,200.
            mDstRect.offset((w - size)/2, (h - size)/2);
        }
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        
        // The paint is created on the first call only; later calls just flip the flag. Stroke
        // width is 5 dp rounded to pixels, for example 15 px at density 3.
        if(mDisabledPaint == null) {
            mDisabledPaint = new Paint();
            mDisabledPaint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            mDisabledPaint.setStrokeWidth(Math.round(DISABLED_STROKE_DP_SIZE * density));
            mDisabledPaint.setColor(Color.RED);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        mSrcBitmap = bitmap;
        // the whole bitmap is used as drawing source
        if(mSrcBitmap != null)  {
            mSrcRect = new Rect(0,0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight());
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        invalidate();
    }
}
