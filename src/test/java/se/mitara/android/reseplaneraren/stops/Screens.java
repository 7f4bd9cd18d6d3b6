package se.mitara.android.reseplaneraren.stops;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stubs.TravelServer;

/** What the stop and timetable tests share: reading a screen. */
public class Screens {

    /** The requests the travel server received that begin with the page and query given. */
    public static List<String> requests(String page) {
        List<String> found = new ArrayList<>();
        for (String r : TravelServer.ensureStarted().requests())
            if (r.startsWith("/" + page))
                found.add(r);
        return found;
    }

    /** The texts of the visible text views under a view, one a line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
