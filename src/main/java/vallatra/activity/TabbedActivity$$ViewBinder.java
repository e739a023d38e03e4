/*
 * Binds TabbedActivity's toolbar, action-bar title and refresh-count views from the given source
 * into its fields, and nulls them on unbind. Every lookup is optional, so an id missing from the
 * source leaves that field null.
 */
package vallatra.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class TabbedActivity$$ViewBinder<T extends TabbedActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.toolbar, null);
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // The title id comes from the spotlight library's R class, not the app's, so only a view
    // carrying that library's id is found.
    view = finder.findOptionalView(source, com.wooplr.spotlight.R.id.action_bar_title, null);
    target.titleTextView = finder.castView(view, com.wooplr.spotlight.R.id.action_bar_title, "field 'titleTextView'");
    view = finder.findOptionalView(source, R.id.refreshText, null);
    target.refreshText = finder.castView(view, R.id.refreshText, "field 'refreshText'");
  }

  @Override public void unbind(T target) {
    target.toolbar = null;
    target.titleTextView = null;
    target.refreshText = null;
  }
}
