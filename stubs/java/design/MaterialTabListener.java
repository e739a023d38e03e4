// Stand-in for the material tab bar the app kept in package "design" (its source is absent; no
// served library has this package): callbacks of a MaterialTab.
package design;

public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
