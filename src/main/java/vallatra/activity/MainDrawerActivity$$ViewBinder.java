/*
 * Binds MainDrawerActivity's two spinners, the action bar title and the toolbar. Every view is
 * looked up with findOptionalView, so a field is left null when its id is missing from the layout,
 * and code using these fields must check for null. The title id comes from the
 * com.wooplr.spotlight resource class rather than the app's own R.
 */
package vallatra.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class MainDrawerActivity$$ViewBinder<T extends MainDrawerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.view_spinner, null);
    target.viewSpinner = finder.castView(view, R.id.view_spinner, "field 'viewSpinner'");
    view = finder.findOptionalView(source, R.id.category_spinner, null);
    target.categorySpinner = finder.castView(view, R.id.category_spinner, "field 'categorySpinner'");
    view = finder.findOptionalView(source, com.wooplr.spotlight.R.id.action_bar_title, null);
    target.actionBarTextView = finder.castView(view, com.wooplr.spotlight.R.id.action_bar_title, "field 'actionBarTextView'");
    view = finder.findOptionalView(source, R.id.toolbar, null);
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * Clears the four view fields so the activity no longer holds these views.
   */
  @Override public void unbind(T target) {
    target.viewSpinner = null;
    target.categorySpinner = null;
    target.actionBarTextView = null;
    target.toolbar = null;
  }
}
