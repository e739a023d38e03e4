/*
 * Fills and clears the two text views of a GeofenceAdapter row holder: bind looks up the name and
 * distance views by id in the source and assigns them, accepting their absence because both
 * lookups are optional, and unbind sets both back to null.
 */
package vallatra.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class GeofenceAdapter$ViewHolder$$ViewBinder<T extends GeofenceAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.geofenceName, null);
    target.txtTitle = finder.castView(view, R.id.geofenceName, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.geofenceDistance, null);
    target.txtDistance = finder.castView(view, R.id.geofenceDistance, "field 'txtDistance'");
  }

  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtDistance = null;
  }
}
