/*
 * Links the title, count and progress-bar fields of LiveAdapter.ViewHolder to a geofence row's
 * views. Optional lookups leave a field null when its id is absent, and unbind clears all three
 * fields again.
 */
package vallatra.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.vallatra.fleetmanager.R;

public class LiveAdapter$ViewHolder$$ViewBinder<T extends LiveAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.geofenceName, null);
    target.txtTitle = finder.castView(view, R.id.geofenceName, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.geofenceCount, null);
    target.txtCount = finder.castView(view, R.id.geofenceCount, "field 'txtCount'");
    view = finder.findOptionalView(source, R.id.progress, null);
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
  }

  /**
   * Clears exactly the fields that bind sets.
   */
  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtCount = null;
    target.progress = null;
  }
}
