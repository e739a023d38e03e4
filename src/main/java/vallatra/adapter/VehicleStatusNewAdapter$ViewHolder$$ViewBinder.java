/*
 * Binds the five views of a status row (title, value, on/off icon, immobilizer switch and spinner)
 * to VehicleStatusNewAdapter.ViewHolder, looking each one up optionally and casting it to its
 * field's type; unbind sets all five fields back to null.
 */
package vallatra.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class VehicleStatusNewAdapter$ViewHolder$$ViewBinder<T extends VehicleStatusNewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.statusName, null);
    target.txtTitle = finder.castView(view, R.id.statusName, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.statusValue, null);
    target.txtValue = finder.castView(view, R.id.statusValue, "field 'txtValue'");
    view = finder.findOptionalView(source, R.id.on_off_icon, null);
    target.statusIcon = finder.castView(view, R.id.on_off_icon, "field 'statusIcon'");
    // The immobilizer switch is cast to the SwitchButton type declared on the holder field, so the
    // layout must use that widget for this id.
    view = finder.findOptionalView(source, R.id.imobilizeIcon, null);
    target.imobilizeIcon = finder.castView(view, R.id.imobilizeIcon, "field 'imobilizeIcon'");
    view = finder.findOptionalView(source, R.id.progress_view, null);
    target.progressView = finder.castView(view, R.id.progress_view, "field 'progressView'");
  }

  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtValue = null;
    target.statusIcon = null;
    target.imobilizeIcon = null;
    target.progressView = null;
  }
}
