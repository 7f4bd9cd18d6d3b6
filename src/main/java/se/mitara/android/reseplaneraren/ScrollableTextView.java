/*
 * A TextView that appends spaces to its text until the text spans the measured width, and that
 * passes on focus gains but never focus losses.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollableTextView extends TextView {
    /**
     * The unpadded text from the last setText(String) call, padded again on every size change.
     */
    private String pendingText = "";

    public ScrollableTextView(Context context) {
        super(context);
    }

    public ScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Pads the text with spaces so that it fills the measured width
    private void padToWidth() {
        String text = pendingText;

        float spaceWidth = measureText(" ");
        // Example: a 300 px width with 10 px spaces gives 30, so a 5-character text gets 25
        // trailing spaces; a text longer than that count is set unpadded, and before measurement
        // the width is 0, so any non-empty text is set unchanged.
        int spaceCount = (int) (getMeasuredWidth() / spaceWidth);
        if (pendingText.length() <= spaceCount) {
            int padCount = spaceCount - text.length();
            for (int i = 0; i < padCount; i++) {
                text += " ";
            }
        }

        super.setText(text);
    }

    public float measureText(final String str) {
        return getPaint().measureText(str);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Calls with focused false are dropped, so TextView never sees the loss of focus;
        // onWindowFocusChanged below does the same for window focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        padToWidth();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    public void setText(String text) {
        pendingText = text;
        padToWidth();
    }

}
