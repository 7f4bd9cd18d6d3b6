package se.cytatia.bim.ticket;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * TextView used for displaying destination name on ticket view.
 * It strips away as many chars as needed to fit the large zone name in the area.
 */

public class DestinationTextView extends TextView {
    private String mDestinationText = "";
    private String mBigZoneText = "";

    public DestinationTextView(Context context) {
        super(context);
    }

    public DestinationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DestinationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private CharSequence adaptTextToFitWidth() {
        String newText;
        // Without a zone name the destination is shown whole and never trimmed.
        if(TextUtils.isEmpty(mBigZoneText)) {
            newText = mDestinationText;
        } else {
            if(getWidth() == 0) {
                // Before layout the width is zero, so nothing is shown rather than measuring
                // against zero width.
                newText = "";
            } else {
                String destText = new String(mDestinationText);
                String zoneIndicator = " (" + mBigZoneText + ")";
                // Drops two characters per pass until the text plus " (ZONE)" fits; the zone part
                // itself is never cut, so it can still overflow on its own.
                while(destText.length() > 0 && getPaint().measureText(destText + zoneIndicator) > getWidth()) {
                    destText = destText.substring(0, Math.max(0, destText.length() - 2));
                }
                newText = destText + zoneIndicator;
            }
        }
        return newText;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text is refitted on a size change as well as whenever setDestinationText is called.
        setText(adaptTextToFitWidth());
    }

    public void setDestinationText(String destinationText, String bigZoneText) {
        // Null or empty input becomes "", and text is upper-cased with a fixed locale so results
        // do not depend on the device locale.
        mDestinationText = TextUtils.isEmpty(destinationText) ? "" : destinationText.toUpperCase(Locale.ENGLISH);
        mBigZoneText = TextUtils.isEmpty(bigZoneText) ? "" : bigZoneText.toUpperCase(Locale.ENGLISH);
        setText(adaptTextToFitWidth());
    }
}
