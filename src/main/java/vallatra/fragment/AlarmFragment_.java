/*
 * Subclass of AlarmFragment that keeps the inflated root view, so internalFindViewById can look up
 * its children, and notifies registered view listeners once that view exists. During onCreate it
 * installs its own OnViewChangedNotifier so that init_ registers with it, then restores the
 * previous one. The nested builder creates an instance carrying the collected arguments.
 */
package vallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmFragment_ extends AlarmFragment
    implements HasViews
{
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made
        // during init_ and the parent's onCreate land on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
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
        // Listeners are notified only after the parent has finished with the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AlarmFragment_.FragmentBuilder_ builder() {
        return new AlarmFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<AlarmFragment_.FragmentBuilder_, AlarmFragment>
    {


        @Override
        public AlarmFragment build() {
            // Builds this subclass rather than AlarmFragment itself, so the view tracking above
            // applies.
            AlarmFragment_ fragment_ = new AlarmFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
