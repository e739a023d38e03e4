/*
 * Builds the About view from package metadata: the label from the application info and the version
 * name from the package manager's entry for this package. When that entry can't be found, "N.A" is
 * shown in place of the version.
 */
package vallatra.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

/**
 * The About screen: the app's name and installed version, as the package manager reports them.
 */
public class AboutFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();

        ((TextView) v.findViewById(R.id.aboutAppNameText)).setText(pm.getApplicationLabel(getActivity().getApplicationInfo()));
        String version;
        try {
            // Flags 0 ask for the basic package info only, which is enough for versionName.
            version = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "N.A";
        }
        ((TextView) v.findViewById(R.id.aboutVersionText)).setText("Version " + version);
        return v;
    }
}
