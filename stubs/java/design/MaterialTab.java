// Stand-in for the material tab bar the app kept in package "design" (its source is absent; no
// served library has this package): one tab of a MaterialTabHost, a text cell with a listener.
package design;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

public class MaterialTab {
    private final TextView view;
    private MaterialTabListener listener;
    int position;

    public MaterialTab(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, 24, 0, 24);
        setSelected(false);
    }

    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public MaterialTabListener getTabListener() { return listener; }

    public int getPosition() { return position; }

    public TextView getView() { return view; }

    void setSelected(boolean selected) {
        view.setTextColor(selected ? Color.WHITE : Color.argb(160, 255, 255, 255));
        view.setBackgroundColor(selected ? Color.rgb(0x1E, 0x88, 0xE5) : Color.rgb(0x19, 0x76, 0xD2));
    }
}
