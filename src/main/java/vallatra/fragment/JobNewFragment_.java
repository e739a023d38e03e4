/*
 * Subclass of JobNewFragment that keeps track of the inflated view and moves the job calls onto
 * set threads. preGetJobAPI and postGetJobAPI are each posted to the UI thread, and getJobAPI runs
 * on a background executor. Each override only changes the thread on which the superclass body
 * runs. The lifecycle overrides hold contentView_ from onCreateView until onDestroyView and fire
 * the view-changed notifier after onViewCreated. builder() produces instances of this subclass
 * with the builder's arguments.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.Job;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JobNewFragment_
    extends JobNewFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in only around init_ and super.onCreate, and the
        // caller's notifier is put back afterwards. Views registered during creation bind here and
        // not to another fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null whenever no view is held, that is before onCreateView and after
        // onDestroyView.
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
        // Dropped after teardown so that lookups no longer reach views of the destroyed hierarchy.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies listeners only after the superclass has set up the view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static JobNewFragment_.FragmentBuilder_ builder() {
        return new JobNewFragment_.FragmentBuilder_();
    }

    @Override
    void preGetJobAPI() {
        // Posted to the UI thread with no delay, so it can be triggered from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JobNewFragment_.super.preGetJobAPI();
            }

        }
        , 0);
    }

    @Override
    void postGetJobAPI(final List<Job> result) {
        // The result list is handed to the superclass on the UI thread. The list object itself is
        // passed along as is.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JobNewFragment_.super.postGetJobAPI(result);
            }

        }
        , 0);
    }

    @Override
    void getJobAPI() {
        // The superclass body runs off the UI thread. A Throwable it throws goes to the default
        // uncaught-exception handler rather than disappearing in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    JobNewFragment_.super.getJobAPI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<JobNewFragment_.FragmentBuilder_, JobNewFragment>
    {


        @Override
        public JobNewFragment build() {
            // Creates the subclass so that the thread overrides apply, then sets the arguments
            // collected by the builder.
            JobNewFragment_ fragment_ = new JobNewFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
