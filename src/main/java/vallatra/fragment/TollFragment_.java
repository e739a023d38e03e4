/*
 * Extends TollFragment so that getTollsAPI runs on a background executor and postGetTollsAPI on
 * the UI thread, matching the base's @Background and @UiThread markers. It also keeps the inflated
 * root for internalFindViewById, puts its own OnViewChangedNotifier in place around onCreate,
 * notifies it from onViewCreated, and offers builder() to create instances with arguments.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import vallatra.classes.Tolls;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TollFragment_ extends TollFragment implements HasViews {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrations made during init_ and the parent's onCreate go to this fragment's
        // notifier, and the previous one is restored afterward.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the view's lifetime, between onDestroyView and the next
        // onCreateView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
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
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    void postGetTollsAPI(final List<Tolls> tollList) {
        // Posted to the UI thread because the base method dismisses the dialog and sets the list
        // adapter, which the main thread must do.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TollFragment_.super.postGetTollsAPI(tollList);
            }
        }

                ,

                0L);
    }

    @Override
    void getTollsAPI() {
        // The base getTollsAPI already catches Exception around retrieval, so this handler mainly
        // receives Errors and anything thrown outside that try.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TollFragment_.super.getTollsAPI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }

        }

        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, TollFragment> {

        @Override
        public TollFragment build() {
            TollFragment_ fragment_ = new TollFragment_();
            // Copies the builder's argument bundle onto the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
