/*
 * Binds the fourteen views of a vehicle list row to the matching fields of a
 * VehicleListAdapter.ViewHolder, and later clears them. bind looks up each id in the source with
 * findOptionalView, so a view missing from the layout leaves its field null instead of failing,
 * and then castView converts it to the field's declared type, using the quoted field name in the
 * error if the cast does not match. unbind sets every field back to null so the holder no longer
 * keeps the row's views.
 */
package vallatra.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class VehicleListAdapter$ViewHolder$$ViewBinder<T extends VehicleListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup and cast pair reuses the single local view variable; the order of the pairs does
   * not matter because each pair writes only its own field.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.vehicleName, null);
    target.vehicleName = finder.castView(view, R.id.vehicleName, "field 'vehicleName'");
    view = finder.findOptionalView(source, R.id.driverName, null);
    target.driverName = finder.castView(view, R.id.driverName, "field 'driverName'");
    view = finder.findOptionalView(source, R.id.location, null);
    target.vehicleLocation = finder.castView(view, R.id.location, "field 'vehicleLocation'");
    view = finder.findOptionalView(source, R.id.timeStamp, null);
    target.txtTimeStamp = finder.castView(view, R.id.timeStamp, "field 'txtTimeStamp'");
    view = finder.findOptionalView(source, R.id.eventNum, null);
    target.txtEventNum = finder.castView(view, R.id.eventNum, "field 'txtEventNum'");
    view = finder.findOptionalView(source, R.id.speedText, null);
    target.txtSpeed = finder.castView(view, R.id.speedText, "field 'txtSpeed'");
    view = finder.findOptionalView(source, R.id.distanceText, null);
    target.txtDistance = finder.castView(view, R.id.distanceText, "field 'txtDistance'");
    view = finder.findOptionalView(source, R.id.engineText, null);
    target.txtEngine = finder.castView(view, R.id.engineText, "field 'txtEngine'");
    view = finder.findOptionalView(source, R.id.progress_view, null);
    target.progress = finder.castView(view, R.id.progress_view, "field 'progress'");
    view = finder.findOptionalView(source, R.id.speedLayout, null);
    target.speedLayout = finder.castView(view, R.id.speedLayout, "field 'speedLayout'");
    view = finder.findOptionalView(source, R.id.engineLayout, null);
    target.engineLayout = finder.castView(view, R.id.engineLayout, "field 'engineLayout'");
    // The status icon is looked up by the support library's shared icon id rather than an id from
    // the app's own resources, so the row layout must use that id for the icon.
    view = finder.findOptionalView(source, android.support.v4.R.id.icon, null);
    target.imgIcon = finder.castView(view, android.support.v4.R.id.icon, "field 'imgIcon'");
    view = finder.findOptionalView(source, R.id.engineStatusIcon, null);
    target.engineStatusIcon = finder.castView(view, R.id.engineStatusIcon, "field 'engineStatusIcon'");
    view = finder.findOptionalView(source, R.id.engine_progress_view, null);
    target.engine_progress = finder.castView(view, R.id.engine_progress_view, "field 'engine_progress'");
  }

  /**
   * Mirrors bind field for field, so a field added to bind must also be cleared here.
   */
  @Override public void unbind(T target) {
    target.vehicleName = null;
    target.driverName = null;
    target.vehicleLocation = null;
    target.txtTimeStamp = null;
    target.txtEventNum = null;
    target.txtSpeed = null;
    target.txtDistance = null;
    target.txtEngine = null;
    target.progress = null;
    target.speedLayout = null;
    target.engineLayout = null;
    target.imgIcon = null;
    target.engineStatusIcon = null;
    target.engine_progress = null;
  }
}
