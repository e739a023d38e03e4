/*
 * Binds the title, value and on/off icon views of a status row to VehicleStatusAdapter.ViewHolder,
 * looking each one up optionally and casting it to its field's type; unbind sets all three fields
 * back to null.
 */
package vallatra.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class VehicleStatusAdapter$ViewHolder$$ViewBinder<T extends VehicleStatusAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.statusName, null);
    target.txtTitle = finder.castView(view, R.id.statusName, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.statusValue, null);
    target.txtValue = finder.castView(view, R.id.statusValue, "field 'txtValue'");
    view = finder.findOptionalView(source, R.id.on_off_icon, null);
    target.statusIcon = finder.castView(view, R.id.on_off_icon, "field 'statusIcon'");
  }

  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtValue = null;
    target.statusIcon = null;
  }
}
