/*
 * A layout that inflates the empty-state layout into itself, exposes its one text view for
 * messages and consumes touches that land on it. Both constructors go through init, so the text
 * view is set before either setText overload can be used.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmptyView extends LinearLayout implements View.OnTouchListener {

    private TextView textView;

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch delivered to this view as handled.
        return true;
    }

    public void setText(int resId) {
        textView.setText(getResources().getString(resId));
    }

    public void setText(String txt) {
        textView.setText(txt);
    }

    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.empty, this);

        textView = (TextView)findViewById(R.id.text);
        this.setOnTouchListener(this);
    }

}
