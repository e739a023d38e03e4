/*
 * Binds the optional tollName view of a toll row onto the holder's txtTitle field, and clears that
 * field on unbind; if the row has no such view, the field is left null rather than failing.
 */
package vallatra.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

public class TollAdapter$ViewHolder$$ViewBinder<T extends TollAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.tollName, null);
    target.txtTitle = finder.castView(view, R.id.tollName, "field 'txtTitle'");
  }

  @Override public void unbind(T target) {
    target.txtTitle = null;
  }
}
