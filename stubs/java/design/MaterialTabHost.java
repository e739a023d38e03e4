// Stand-in for the material tab bar the app kept in package "design" (its source is absent; no
// served library has this package): a row of equal-width tabs. Tapping a tab tells its listener
// (selected, reselected, and the old tab unselected); setSelectedNavigationItem moves the mark.
package design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<MaterialTab>();
    private int selected = -1;

    public MaterialTabHost(Context context) { this(context, null); }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() { return new MaterialTab(getContext()); }

    public void addTab(final MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        tab.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialTabListener l = tab.getTabListener();
                if (tab.position == selected) {
                    if (l != null) l.onTabReselected(tab);
                    return;
                }
                if (selected >= 0 && tabs.get(selected).getTabListener() != null)
                    tabs.get(selected).getTabListener().onTabUnselected(tabs.get(selected));
                setSelectedNavigationItem(tab.position);
                if (l != null) l.onTabSelected(tab);
            }
        });
        addView(tab.getView(), new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (selected < 0) setSelectedNavigationItem(0);
    }

    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= tabs.size()) return;
        selected = position;
        for (MaterialTab t : tabs) t.setSelected(t.position == position);
    }
}
