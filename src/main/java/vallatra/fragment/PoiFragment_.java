/*
 * Extends PoiFragment so that its view lookups and thread hand-offs run through AndroidAnnotations
 * helpers. onCreate puts this fragment's OnViewChangedNotifier in place around init_ and the
 * parent's onCreate. onCreateView keeps the inflated root so internalFindViewById can search it,
 * and onViewCreated notifies listeners once that view exists. getPoiAPI is sent to a background
 * executor, while preGetPoiAPI and postGetPoiAPI are posted to the UI thread; each then calls the
 * parent's version. New instances come from builder(), which copies the builder's arguments onto a
 * fresh PoiFragment_.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import vallatra.classes.Poi_and_Category;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoiFragment_ extends PoiFragment implements HasViews {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ and super.onCreate so that anything registered
        // during them goes to this fragment's notifier. The previous notifier is restored
        // afterward so later code is not tied to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView, because contentView_
        // is null at those times.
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
        // Dropping the reference means lookups made after the view is destroyed return null
        // instead of stale views.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so listeners see a finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    void postGetPoiAPI(final Poi_and_Category poiCat) {
        // With an empty id and a zero delay, the parent's postGetPoiAPI runs on the UI thread as
        // soon as possible, with the same poiCat.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PoiFragment_.super.postGetPoiAPI(poiCat);
            }
        }

                ,

                0L);
    }

    @Override
    void preGetPoiAPI() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PoiFragment_.super.preGetPoiAPI();
            }
        }

                ,

                0L);
    }

    @Override
    void getPoiAPI() {
        // Runs the parent's getPoiAPI on a background thread with no delay. Any Throwable is
        // passed to the default uncaught-exception handler instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PoiFragment_.super.getPoiAPI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }

        }

        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, PoiFragment> {

        @Override
        public PoiFragment build() {
            PoiFragment_ fragment_ = new PoiFragment_();
            // args holds whatever was set on the builder, so the new fragment can read it through
            // getArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
