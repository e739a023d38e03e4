/*
 * Fills the six view fields of a TracksAdapter row holder: start and end text, location, stop icon
 * layout, trip checkbox and distance text. Each field uses one optional lookup by id and then a
 * cast. An id absent from the row leaves its field null instead of failing. The quoted field name
 * labels the error castView raises when a found view has the wrong type. Unbind sets every field
 * back to null, so the holder no longer references the row's views.
 */
package vallatra.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class TracksAdapter$ViewHolder$$ViewBinder<T extends TracksAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.startText, null);
    target.textStart = finder.castView(view, R.id.startText, "field 'textStart'");
    view = finder.findOptionalView(source, R.id.endText, null);
    target.textEnd = finder.castView(view, R.id.endText, "field 'textEnd'");
    view = finder.findOptionalView(source, R.id.locationText, null);
    target.textLocation = finder.castView(view, R.id.locationText, "field 'textLocation'");
    view = finder.findOptionalView(source, R.id.stop_icon_layout, null);
    target.stopIconLayout = finder.castView(view, R.id.stop_icon_layout, "field 'stopIconLayout'");
    view = finder.findOptionalView(source, R.id.tripCheck, null);
    target.tripCheckBox = finder.castView(view, R.id.tripCheck, "field 'tripCheckBox'");
    view = finder.findOptionalView(source, R.id.distanceText, null);
    target.textDistance = finder.castView(view, R.id.distanceText, "field 'textDistance'");
  }

  /**
   * Clears the same six fields that bind set, dropping the holder's references to the row views.
   */
  @Override public void unbind(T target) {
    target.textStart = null;
    target.textEnd = null;
    target.textLocation = null;
    target.stopIconLayout = null;
    target.tripCheckBox = null;
    target.textDistance = null;
  }
}
