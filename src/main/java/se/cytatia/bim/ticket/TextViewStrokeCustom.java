/*
 * Draws a ticket id in white near the bottom-right of the view, in the font loaded from
 * fonts/ocrb.ttf. On non-tablet screens with density above 1.5, a translucent black outline is
 * drawn underneath. Both paints are configured again on every onDraw, and setTicketId only stores
 * the string for the next draw. The context passed to a constructor must be an Activity, because
 * onDraw casts it for the tablet check.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.util.GUIUtils;

public class TextViewStrokeCustom extends View
{
    Paint strokePaint;
    Paint textPaint;
    private String ticketId = "";
    private Context context;
    private float marginRight;
    private final int TEXT_SIZE_IN_SP = 15;
    /**
     * The font is loaded from the app's assets each time a view is constructed.
     */
    Typeface face = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");

    public TextViewStrokeCustom(Context context)
    {
        super(context);
        strokePaint = new Paint();
        textPaint = new Paint();
        marginRight = 2;
        this.context = context;
    }

    public TextViewStrokeCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        strokePaint = new Paint();
        textPaint = new Paint();
        marginRight = 2;
        this.context = context;
    }

    public TextViewStrokeCustom(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        strokePaint = new Paint();
        textPaint = new Paint();
        marginRight = 2;
        this.context = context;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: 2 dp at 320 dpi gives 2 * 2 = 4 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    int getPixels(int unit, float size)
    {
        // Uses the system display metrics rather than this view's own resources.
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textXPos = getHeight();
        int textYPos = getWidth();
        marginRight = GUIUtils.convertDpToPixel(2,context);
        // Alpha 100 of 255 makes the 5 px stroke a translucent black halo around the glyphs.
        this.strokePaint.setARGB(100, 0, 0, 0);
        this.strokePaint.setTextAlign(Paint.Align.RIGHT);
        this.strokePaint.setTextSize(getPixels(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE_IN_SP));
        this.strokePaint.setTypeface(face);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(5f);
        this.textPaint.setARGB(255, 255, 255, 255);
        this.textPaint.setTextAlign(Paint.Align.RIGHT);
        this.textPaint.setTextSize(getPixels(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE_IN_SP));
        this.textPaint.setTypeface(face);
        float ticket_id_text_size = textPaint.getTextSize();
        // The outline is painted first so the white fill from the next call lands on top of it.
        // Both calls share one anchor: right-aligned at width minus text size plus the 2 dp
        // margin, with the baseline half a text size above the bottom.
        if(!GUIUtils.isTablet((Activity)context) && context.getResources().getDisplayMetrics().density>1.5)
            canvas.drawText(ticketId, textYPos-ticket_id_text_size+marginRight, textXPos-ticket_id_text_size/2, strokePaint);
        canvas.drawText(ticketId, textYPos-ticket_id_text_size+marginRight, textXPos-ticket_id_text_size/2, textPaint);
    }

    public void setTicketId(String ticketId)
    {
        this.ticketId = ticketId;
    }

}
