/*
 * Extends VehicleOverviewFragment so that getVehicleList runs on a background executor, while
 * preGetVehicleList and postGetVehicleList are posted to the UI thread; each then calls the
 * parent's version. onCreate puts this fragment's OnViewChangedNotifier in place around init_ and
 * the parent's onCreate. onCreateView keeps the root view for internalFindViewById until
 * onDestroyView clears it, and onViewCreated notifies listeners once the view exists. builder()
 * creates instances and attaches the builder's arguments.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.Vehicle;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VehicleOverviewFragment_ extends VehicleOverviewFragment implements HasViews {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap routes registrations made during init_ and super.onCreate to this instance, and
        // restoring previousNotifier afterward leaves the shared slot as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view is held, such as before onCreateView or after onDestroyView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root from the parent is kept so view lookups can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root after destruction keeps lookups from reaching a detached view tree.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after the parent has finished its own setup of the view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    void preGetVehicleList() {
        // Runs the parent's preGetVehicleList on the UI thread with zero delay, even when called
        // from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VehicleOverviewFragment_.super.preGetVehicleList();
            }
        }

                ,

                0L);
    }

    @Override
    void postGetVehicleList(final List<Vehicle> vehicleList) {
        // The same vehicleList reference is handed to the parent's postGetVehicleList on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VehicleOverviewFragment_.super.postGetVehicleList(vehicleList);
            }
        }

                ,

                0L);
    }

    @Override
    void getVehicleList() {
        // The parent's getVehicleList runs on a background thread; any Throwable goes to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    VehicleOverviewFragment_.super.getVehicleList();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }

        }

        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, VehicleOverviewFragment> {

        @Override
        public VehicleOverviewFragment build() {
            VehicleOverviewFragment_ fragment_ = new VehicleOverviewFragment_();
            // args holds what was set on the builder and becomes available through getArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
