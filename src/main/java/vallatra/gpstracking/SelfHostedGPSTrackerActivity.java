/*
 * Hosts the tracking screen: a toolbar used as the action bar with an up arrow that finishes the
 * activity, and a GpsTrackingFragment in the tracking container.
 */
package vallatra.gpstracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.vallatra.fleetmanager.R;

import vallatra.fragment.GpsTrackingFragment;

/**
 * Opened from the drawer's tracking item: a toolbar over GpsTrackingFragment, which holds the
 * tracking settings, the on/off button for SelfHostedGPSTrackerService and the log.
 */
public class SelfHostedGPSTrackerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_hosted_gps_tracker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.trackingContainer, new GpsTrackingFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity, returning to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
