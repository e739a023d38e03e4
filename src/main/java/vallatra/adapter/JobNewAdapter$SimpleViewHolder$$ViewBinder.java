/*
 * Wires the nine view fields of JobNewAdapter.SimpleViewHolder to views inside one inflated row,
 * and clears them again. bind looks up each id with findOptionalView, so a row layout that lacks
 * an id leaves that field null instead of failing. castView converts each view to the field's
 * declared type and uses the quoted field name in the error if the type does not match. unbind
 * sets the same nine fields back to null, so the holder no longer refers to the row's views.
 */
package vallatra.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

import info.hoang8f.widget.FButton;

import vallatra.utils.TextFitTextView;

public class JobNewAdapter$SimpleViewHolder$$ViewBinder<T extends JobNewAdapter.SimpleViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Reached through ButterKnife.bind(this, view) in the holder's constructor, with the row view as
   * source. Each lookup is followed by a cast to that field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.jobDesc, null);
    target.txtTitle = finder.castView(view, R.id.jobDesc, "field 'txtTitle'");
    view = finder.findOptionalView(source, R.id.jobLocation, null);
    target.jobLocationTxt = finder.castView(view, R.id.jobLocation, "field 'jobLocationTxt'");
    view = finder.findOptionalView(source, R.id.jobWorker, null);
    target.jobWorkerName = finder.castView(view, R.id.jobWorker, "field 'jobWorkerName'");
    view = finder.findOptionalView(source, R.id.jobDistance, null);
    target.jobDistanceTxt = finder.castView(view, R.id.jobDistance, "field 'jobDistanceTxt'");
    view = finder.findOptionalView(source, R.id.jobDate, null);
    target.jobAssignedDate = finder.castView(view, R.id.jobDate, "field 'jobAssignedDate'");
    view = finder.findOptionalView(source, R.id.jobStatusText, null);
    target.jobStatusTxt = finder.castView(view, R.id.jobStatusText, "field 'jobStatusTxt'");
    view = finder.findOptionalView(source, R.id.jobStatusImage, null);
    target.jobStatusIcon = finder.castView(view, R.id.jobStatusImage, "field 'jobStatusIcon'");
    view = finder.findOptionalView(source, R.id.newIconImage, null);
    target.newIcon = finder.castView(view, R.id.newIconImage, "field 'newIcon'");
    view = finder.findOptionalView(source, R.id.actionButton, null);
    target.jobActionButton = finder.castView(view, R.id.actionButton, "field 'jobActionButton'");
  }

  /**
   * This must null exactly the fields that bind assigns. A field added to one method has to be
   * added to the other.
   */
  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.jobLocationTxt = null;
    target.jobWorkerName = null;
    target.jobDistanceTxt = null;
    target.jobAssignedDate = null;
    target.jobStatusTxt = null;
    target.jobStatusIcon = null;
    target.newIcon = null;
    target.jobActionButton = null;
  }
}
