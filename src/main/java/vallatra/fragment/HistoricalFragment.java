package vallatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import vallatra.classes.APSGGeofence;

/**
 * "Past" tab of APSGFragment: lists today's APSG vehicle count hour by hour. Its input is the
 * hourly feed LiveFragment hands to the parent (APSGFragment.hourVehicleData, a JSON object
 * with a "Feed" array of {Geofence, Count|NumberOfVehicles, Hour}). The list is redrawn whenever
 * the tab is shown or resumed, and when a new feed arrives.
 */
public class HistoricalFragment extends Fragment {
    private ListView historicalList;
    private TextView emptyText;
    private ArrayAdapter<String> adapter;

    public static HistoricalFragment newInstance(int sectionNumber, String sectionTitle) {
        HistoricalFragment fragment = new HistoricalFragment();
        Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
        args.putString("title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_historical, container, false);
        historicalList = (ListView) rootView.findViewById(R.id.historicalList);
        emptyText = (TextView) rootView.findViewById(R.id.historicalEmpty);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        historicalList.setAdapter(adapter);
        historicalList.setEmptyView(emptyText);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showHourlyCounts();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null) {
            showHourlyCounts();
        }
    }

    /**
     * One row per hour that has an APSG entry, in hour order, e.g. "14:00   123 vehicles".
     */
    void showHourlyCounts() {
        String data = getParentFragment() instanceof APSGFragment
                ? ((APSGFragment) getParentFragment()).hourVehicleData : null;
        String[] rows = new String[24];
        if (data != null) {
            try {
                JSONArray feed = new JSONObject(data).getJSONArray("Feed");
                for (int i = 0; i < feed.length(); i++) {
                    APSGGeofence geofence = new APSGGeofence(feed.getJSONObject(i));
                    if ("APSG".equalsIgnoreCase(geofence.getGeofenceName())
                            && geofence.getHour() >= 0 && geofence.getHour() < 24) {
                        rows[geofence.getHour()] = String.format("%02d:00   %d vehicles",
                                geofence.getHour(), geofence.getCount());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> list = new ArrayList<String>();
        for (String row : rows) {
            if (row != null) {
                list.add(row);
            }
        }
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }
}
