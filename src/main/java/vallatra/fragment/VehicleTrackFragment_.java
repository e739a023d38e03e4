/*
 * Subclass of VehicleTrackFragment that changes the threads its three track hooks run on:
 * getTrackAPI goes to BackgroundExecutor, while preGetTrackAPI and postGetTrackAPI are run through
 * UiThreadExecutor. It keeps the view returned by the superclass's onCreateView in contentView_,
 * so internalFindViewById can search it until onDestroyView clears it. builder() creates instances
 * of this subclass with the given arguments.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.VehicleTrack;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Runs VehicleTrackFragment's track loading on a background executor and its pre and post steps
 * on the UI thread. It also holds the root view for lookups.
 */
public final class VehicleTrackFragment_
    extends VehicleTrackFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier while init_ and super.onCreate run, then restores the
        // previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when there is no view, before onCreateView or after
        // onDestroyView.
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
        // Tells registered listeners that the views can now be looked up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VehicleTrackFragment_.FragmentBuilder_ builder() {
        return new VehicleTrackFragment_.FragmentBuilder_();
    }

    @Override
    void getTrackAPI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    VehicleTrackFragment_.super.getTrackAPI();
                } catch (Throwable e) {
                    // A Throwable from the superclass's method goes to the default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void preGetTrackAPI() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                VehicleTrackFragment_.super.preGetTrackAPI();
            }

        }
        , 0L);
    }

    @Override
    void postGetTrackAPI(final List<VehicleTrack> tracks) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                VehicleTrackFragment_.super.postGetTrackAPI(tracks);
            }

        }
        , 0L);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<VehicleTrackFragment_.FragmentBuilder_, VehicleTrackFragment>
    {

        @Override
        public VehicleTrackFragment build() {
            // The builder always creates this subclass, so the thread changes above apply to every
            // fragment it builds.
            VehicleTrackFragment_ fragment_ = new VehicleTrackFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
