/*
 * Binds a PoiAdapter.ViewHolder's fields to the views of an inflated row by resource id, and
 * clears them on unbind. Title, description, distance and description layout are optional lookups
 * that leave the field null when the id is missing; deleteButton is required.
 */
package vallatra.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class PoiAdapter$ViewHolder$$ViewBinder<T extends PoiAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.poiName, null);
    target.txtTitle = finder.castView(view, R.id.poiName, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.poiDesc, null);
    target.txtDesc = finder.castView(view, R.id.poiDesc, "field 'txtDesc'");
    view = finder.findOptionalView(source, R.id.poiDistance, null);
    target.txtDistance = finder.castView(view, R.id.poiDistance, "field 'txtDistance'");
    view = finder.findOptionalView(source, R.id.descLayout, null);
    target.descLayout = finder.castView(view, R.id.descLayout, "field 'descLayout'");
    // Required lookup: a row without deleteButton makes binding fail, and getView sets this
    // button's visibility on every row.
    view = finder.findRequiredView(source, R.id.deleteButton, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.deleteButton, "field 'deleteButton'");
  }

  /**
   * Drops every view set in bind so the holder stops referencing the row.
   */
  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.txtDesc = null;
    target.txtDistance = null;
    target.descLayout = null;
    target.deleteButton = null;
  }
}
