/*
 * Extends CameraFragment with the AndroidAnnotations runtime. It moves getCameraAPI onto
 * BackgroundExecutor and postResultCameraAPI onto the main thread, and keeps the content view for
 * id lookups. It also provides a builder that creates instances with arguments attached.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.CameraGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraFragment_ extends CameraFragment implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back after super.onCreate, so registrations made during
        // init_ apply only to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private View contentView_;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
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
        // Listeners registered with this instance's notifier are told once the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    void postResultCameraAPI(final List<CameraGroup> cameraGroupList) {
        // With a delay of 0 the superclass method runs on the main thread as soon as possible, so
        // it can touch views safely.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CameraFragment_.super.postResultCameraAPI(cameraGroupList);
            }
        }, 0);
    }

    @Override
    void getCameraAPI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CameraFragment_.super.getCameraAPI();
                } catch (Throwable e) {
                    // A throwable from the background work goes to the thread's default uncaught
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, CameraFragment> {

        @Override
        public CameraFragment build() {
            CameraFragment_ fragment_ = new CameraFragment_();
            // args holds whatever the builder collected before build was called.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
