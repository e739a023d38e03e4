/*
 * Fills a list of POI rows using the same row layout as ManagePoiAdapter, but with no fragment to
 * refresh. getView binds each row through a ViewHolder kept as the row's tag, formats the distance
 * and, on a row click, opens one of two map screens with the POI. removeItemFromList confirms with
 * a dialog, stores the chosen POI in selectedPoi and runs DeletePoiAPICall with a 30 second
 * timeout posted on a Handler. The task sends the POI's JSON through APIRetrievalHandler.editPoi
 * and shows a toast if that call threw.
 */
package vallatra.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.List;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.PoiManageMapActivity;
import vallatra.activity.PoiMapActivity;
import vallatra.classes.Poi;
import vallatra.classes.PoiCategory;
import vallatra.utils.WebAPI;

import timber.log.Timber;

public class PoiAdapter extends ArrayAdapter<Poi> {

    Context context;
    /**
     * Progress dialog created in DeletePoiAPICall.onPreExecute and closed by onPostExecute or by
     * the timeout runnable.
     */
    Dialog pd;
    LayoutInflater inflater;
    List<Poi> poiList;
    /**
     * Controls delete-button visibility and which map activity a row click opens.
     */
    boolean isEditPoi;
    /**
     * Timeout pair for the latest request; onPostExecute removes poiRunnable so it cannot fire
     * after the task has finished.
     */
    private Handler poiHandler;
    private Runnable poiRunnable;
    /**
     * SharedPreferences file holding server_id and session_id for the request.
     */
    final String PREFS_NAME = "MyPrefsFile";

    List<PoiCategory> poiCatList = new ArrayList<>();

    /**
     * POI chosen in the confirm dialog; the background task reads it from here, so it must be set
     * before execute.
     */
    Poi selectedPoi = null;

    /**
     * items is kept by reference for getCount and getItem; catlist must be an ArrayList because
     * the row click casts it for the Bundle.
     */
    public PoiAdapter(Context context, int resourceId, List<Poi> items, boolean isEdit, List<PoiCategory> catlist) {
        super(context, resourceId, items);
        this.context = context;
        this.poiList = items;
        this.inflater = LayoutInflater.from(this.context);
        this.isEditPoi = isEdit;
        this.poiCatList = catlist;
    }

    public int getCount() {

        return poiList.size();
    }

    public Poi getItem(int i) {

        return poiList.get(i);
    }

    public long getItemId(int i)

    {
        // Position doubles as id, so ids shift when items are added or removed.
        return i;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        final Poi poi = (Poi) poiList.get(position);

        ViewHolder holder;

        // Only a new inflate creates a ViewHolder; a recycled row reuses the one stored in its
        // tag.
        if (view != null)

        {
            holder = (ViewHolder) view.getTag();
        } else

        {
            view = inflater.inflate(R.layout.row_poi, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        Timber.d("poi distance from current location:" + poi.getDistance());

        holder.txtTitle.setText(poi.getName());

        Timber.d("poi.get desc:" + poi.getDesc());

        // An empty description hides the description layout; a null description would throw here.
        if (poi.getDesc().length() != 0) {
            holder.descLayout.setVisibility(View.VISIBLE);
            holder.txtDesc.setText(poi.getDesc());
        } else {
            holder.descLayout.setVisibility(View.GONE);
        }

        // Exact 0.0 latitude or longitude, or distance over 10,000,000, shows N.A. Otherwise,
        // e.g., 999.9 shows "999 m from you" after truncation, and 1500 shows "1.50 KM from you".
        if (poi.getLat() == 0.0 || poi.getLon() == 0.0 || poi.getDistance() > 10000000) {

            holder.txtDistance.setText("N.A");

        } else {

            if (poi.getDistance() <= 1000) {

                holder.txtDistance.setText(String.format("%d", (int) poi.getDistance()) + " m from you");

            } else {

                holder.txtDistance.setText(String.format("%.2f", poi.getDistance() / 1000) + " KM from you");


            }
        }

        if (isEditPoi) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The category list goes only to PoiManageMapActivity; both branches need the
                // row's context to be an Activity for the transition.
                if (isEditPoi) {
                    Intent intent = new Intent().setClass(v.getContext(), PoiManageMapActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putParcelable("poi", poi);
                    bundle.putParcelableArrayList("poi_cat", (ArrayList<PoiCategory>) poiCatList);

                    intent.putExtras(bundle);
                    v.getContext().startActivity(intent);

                    ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
                } else {
                    Intent intent = new Intent().setClass(v.getContext(), PoiMapActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putParcelable("poi", poi);

                    intent.putExtras(bundle);
                    v.getContext().startActivity(intent);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
                }
            }
        });

        return view;
    }

    /**
     * Shows a YES/CANCEL dialog; only YES starts the request, and CANCEL just closes the dialog.
     */
    protected void removeItemFromList(final int deletePosition) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Delete");
        alert.setMessage("Do you want delete this poi?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Position is resolved to a POI only when YES is pressed, before the task starts
                // reading selectedPoi.
                selectedPoi = poiList.get(deletePosition);
                final DeletePoiAPICall deletePoiAPICall = new DeletePoiAPICall();
                deletePoiAPICall.execute();

                // Created on the UI thread, so the 30000 ms (30 s) timeout runs on the main
                // looper.
                poiHandler = new Handler();
                poiRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cancels only a task still running; cancel(true) interrupts it, and a
                        // cancelled task does not reach onPostExecute.
                        if (deletePoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            deletePoiAPICall.cancel(true);
                        }

                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };
                poiHandler.postDelayed(poiRunnable, 30000);

            }
        });

        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Returns the string from editPoi, or null if that call threw; failure is tracked separately
     * in failed.
     */
    class DeletePoiAPICall extends AsyncTask<String, String, String> {

        String poi_json = null;
        boolean failed = false;

        @Override
        protected void onPreExecute() {

            pd = new Dialog(context);
            pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pd.setContentView(R.layout.dialog_progress);
            pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Missing values fall back to server_id 0 and an empty session_id.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            int server_id = settings.getInt("server_id", 0);
            final String session_id = settings.getString("session_id", "");

            // convert object to string
            String selectedPoiJSON = null;
            selectedPoiJSON = selectedPoi.toJSON();

            try {
                WebAPI api = new WebAPI();
                APIRetrievalHandler handler = new APIRetrievalHandler(getContext());

                // Sends the POI id, server and session values and the JSON built above; the reply
                // is kept in poi_json.
                poi_json = handler.editPoi(String.valueOf(selectedPoi.getPoiId()), server_id, session_id, selectedPoiJSON);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Only an exception counts as failure; whatever string editPoi returns is treated
                // as success by onPostExecute.
                failed = true;
            }

            return poi_json;
        }

        @Override
        protected void onPostExecute(String result) {

            // Closes the dialog and drops the pending timeout; nothing here reloads the list.
            pd.dismiss();
            poiHandler.removeCallbacks(poiRunnable);
            if (failed) {
                Toast.makeText(context, "Could not delete poi", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public class ViewHolder {
        @Nullable
        @Bind(R.id.poiName)
        TextView txtTitle;

        @Nullable
        @Bind(R.id.poiDesc)
        TextView txtDesc;

        @Nullable
        @Bind(R.id.poiDistance)
        TextView txtDistance;

        @Nullable
        @Bind(R.id.descLayout)
        LinearLayout descLayout;

        @Bind(R.id.deleteButton)
        ImageButton deleteButton;


        public ViewHolder(final View poiView) {
            ButterKnife.bind(this, poiView);
        }
    }
}
