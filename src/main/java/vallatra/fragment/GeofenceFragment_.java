/*
 * Subclass of GeofenceFragment that adds view lookup and moves two methods onto other threads.
 * getGeofenceAPI runs the parent body as a BackgroundExecutor task, and postGetGeofenceAPI runs
 * the parent body on the UI thread through UiThreadExecutor. The view returned by onCreateView is
 * kept so internalFindViewById can search it until onDestroyView clears it. The notifier fires
 * once the view exists. Instances are built through the nested builder, which puts its arguments
 * bundle on the new fragment.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.Geofence;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeofenceFragment_
    extends GeofenceFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so anything that registers during init_ and
        // super.onCreate binds to it, then restores the previous one so an enclosing fragment's
        // notifier is not lost.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T
        extends View >T internalFindViewById(int id) {
        // Yields null before onCreateView has run and after onDestroyView, because contentView_ is
        // null in both windows.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after the parent's onViewCreated, so listeners see views that have already
        // been set up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GeofenceFragment_.FragmentBuilder_ builder() {
        return new GeofenceFragment_.FragmentBuilder_();
    }

    @Override
    void postGetGeofenceAPI(final List<Geofence> result) {
        // Posts the parent body to the main thread with an empty id and no delay, so callers may
        // pass results from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeofenceFragment_.super.postGetGeofenceAPI(result);
            }

        }
        , 0L);
    }

    @Override
    void getGeofenceAPI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeofenceFragment_.super.getGeofenceAPI();
                } catch (Throwable e) {
                    // Any throwable from the parent body goes to the process-wide default handler,
                    // so a background failure is reported as it would be on an ordinary thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GeofenceFragment_.FragmentBuilder_, GeofenceFragment>
    {


        @Override
        public GeofenceFragment build() {
            GeofenceFragment_ fragment_ = new GeofenceFragment_();
            // args is the bundle filled by the FragmentBuilder setters, and it becomes the
            // fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
