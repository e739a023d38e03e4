/*
 * Subclass of IncidentFragment that keeps track of the fragment's inflated view and changes which
 * thread the incident calls run on. getIncidentAPI is sent to a background executor, and
 * postGetIncidentAPI is posted to the UI thread, so the superclass bodies run on those threads.
 * The lifecycle overrides hold contentView_ between onCreateView and onDestroyView, and they fire
 * the view-changed notifier once the view exists. Instances come from builder(), which returns
 * this subclass as an IncidentFragment.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.IncidentGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncidentFragment_
    extends IncidentFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is installed only while init_ and super.onCreate run, and the
        // previous one is restored afterwards. Views registered during creation therefore attach
        // to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is null
        // in both cases.
        return ((contentView_ == null)?null:contentView_.<T> findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the superclass teardown so that later lookups return null instead of views
        // from the destroyed hierarchy.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after the superclass has finished setting up the view, so
        // lookups made from them can find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IncidentFragment_.FragmentBuilder_ builder() {
        return new IncidentFragment_.FragmentBuilder_();
    }

    @Override
    void postGetIncidentAPI(final List<IncidentGroup> result) {
        // Posts the superclass call to the UI thread with no delay, so callers on a background
        // thread can hand over their result.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IncidentFragment_.super.postGetIncidentAPI(result);
            }

        }
        , 0);
    }

    @Override
    void getIncidentAPI() {
        // The superclass body runs on a background executor. Any Throwable is passed to the
        // default uncaught-exception handler rather than being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    IncidentFragment_.super.getIncidentAPI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<IncidentFragment_.FragmentBuilder_, IncidentFragment>
    {


        @Override
        public IncidentFragment build() {
            // Builds the subclass, not IncidentFragment itself, so the threading overrides apply.
            // It then attaches the builder's collected arguments.
            IncidentFragment_ fragment_ = new IncidentFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
