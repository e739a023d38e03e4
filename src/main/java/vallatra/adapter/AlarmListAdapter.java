/*
 * A list adapter showing alarm events and letting the user close one from its row. Each row shows
 * the coloured event name, the address (hidden when empty), the duration and the start time
 * formatted by the application object. The delete button asks for confirmation, then
 * CloseEventAPICall sends a close request using session data from shared preferences, while a 10 s
 * timer cancels the task and dismisses the progress dialog. selectedEventId and selectedPosition
 * carry the chosen row from the click to the task and to remove(). context must be a
 * TabbedActivity, since it is cast to one.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.TabbedActivity;
import vallatra.classes.Event;
import vallatra.utils.WebAPI;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class AlarmListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the caller's list itself, so clearing or removing here changes the caller's list too.
     */
    private List<Event> eventList = new ArrayList<>();
    LayoutInflater inflater;
    SweetAlertDialog pd;
    /**
     * Set by the delete click and read by CloseEventAPICall and remove(); a second confirmation
     * overwrites them.
     */
    int selectedEventId;
    int selectedPosition;
    private Handler closeEventHandler;
    private Runnable closeEventRunnable;
    final String PREFS_NAME = "MyPrefsFile";

    public AlarmListAdapter(Context context,int textViewResourceId,List<Event> alarmList) {
        this.context = context;
        this.eventList = alarmList;
        inflater = LayoutInflater.from(context);
    }

    void resetItems() {
        eventList.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removes the row only if it still holds the event that was chosen for closing; an empty
        // list removes nothing.
        if(eventList.size()!=0 && eventList.get(position).getEventId() == selectedEventId) {
            eventList.remove(position);
            notifyDataSetChanged();
        }

    }

    public void insert(int index, String object) {

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public Object getItem(int position) {
        return eventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    class CloseEventAPICall extends AsyncTask<String, String, Boolean> {

        // Progress Dialog

        protected void onPreExecute() {
            // Stored in a field so the timeout runnable can dismiss it too.
            pd = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pd.setTitleText("Removing Alarm");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Credentials come from the "MyPrefsFile" preferences; missing keys default to "" or
            // 0.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            final String userLogin = settings.getString("user_name", "");
            final String userPassword = settings.getString("password", "");
            final int serverId = settings.getInt("server_id", 0);
            final int userId = settings.getInt("user_id", 0);
            final String SessionId = settings.getString("session_id", "");
            final String ApplicationId = settings.getString("application_id", "");

            WebAPI api = new WebAPI();
            APIRetrievalHandler connection = new APIRetrievalHandler(context);
            // Stays false when the call throws, so the caller treats a failure like a refused
            // close.
            Boolean closeEvent = false;
            try {
                closeEvent = connection.closeEvent(SessionId, ApplicationId, selectedEventId, userId, serverId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return closeEvent;
        }

        protected void onPostExecute(Boolean result) {
            // Cancelling the pending timeout keeps it from firing after a finished request.
            // closeEventHandler is already set, since onPostExecute cannot run until the click
            // handler that assigned it returns.
            pd.dismiss();
            closeEventHandler.removeCallbacks(closeEventRunnable);
            // Boolean.TRUE.equals also treats a null result as failure.
            if (Boolean.TRUE.equals(result)) {
                ((TabbedActivity) context).removeAlarm(selectedPosition);
            }
            Timber.d("boolean close:" + result);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        final Event tempEvent = eventList.get(position);

        // Listeners are attached only when a view is first inflated. The click reads the row
        // position from the tag, which getView refreshes, so a recycled row acts on the item it
        // currently shows.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_alarm_list, parent, false);

            final View origView = view;

            View deleteButton = view.findViewById(R.id.action_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = (ViewHolder) origView.getTag();
                    Event event = eventList.get(vh.position);
                    selectedPosition = vh.position;
                    selectedEventId = event.getEventId();

                    final SweetAlertDialog tempAlert = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                    tempAlert.setTitleText("Close Alarm");
                    tempAlert.setContentText("Are you sure you want to close this alarm? ");
                    tempAlert.setCancelText("No");
                    tempAlert.setConfirmText("Yes");
                    tempAlert.showCancelButton(true);

                    tempAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            sDialog.dismiss();

                            final CloseEventAPICall c = new CloseEventAPICall();
                            c.execute();

                            // Give up on the request after a timeout
                            closeEventHandler = new Handler();
                            closeEventRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (c.getStatus() == AsyncTask.Status.RUNNING) {
                                        c.cancel(true);
                                    }

                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(pd.isShowing()){
                                                pd.dismiss();
                                            }                                        }
                                    });


                                }
                            };
                            closeEventHandler.postDelayed(closeEventRunnable, 10000);
                        }
                    });
                    tempAlert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    });
                    tempAlert.show();
                }
            });

            holder = new ViewHolder();
            holder.mNameTextView = (TextView) view.findViewById(R.id.eventNameText);
            holder.mDescTextView = (TextView) view.findViewById(R.id.eventDescText);
            holder.mTimeTextView = (TextView) view.findViewById(R.id.eventTimeText);
            holder.mDurationTextView = (TextView) view.findViewById(R.id.eventDurationText);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.position = position;
        holder.mNameTextView.setText(tempEvent.getEventName());
        // getAddress() must not return null.
        if (tempEvent.getAddress().length() != 0) {
            holder.mDescTextView.setVisibility(View.VISIBLE);
            holder.mDescTextView.setText(tempEvent.getAddress());
        } else {
            holder.mDescTextView.setVisibility(View.GONE);
        }

        holder.mDurationTextView.setText("Duration: " + tempEvent.getDuration());
        // The event colour must be a string Color.parseColor accepts, such as "#RRGGBB", or it
        // throws.
        holder.mNameTextView.setTextColor(Color.parseColor(tempEvent.getColor()));

        try {
            // On a ParseException the time text is not set, so a recycled row keeps its earlier
            // text.
            holder.mTimeTextView.setText("Started: " + ((ApplicationLoader) ((TabbedActivity) context).getApplication()).formatDateToLocalTime(tempEvent.getTimestamp()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * position is updated on every getView so the delete handler knows which item its row
     * currently shows.
     */
    private class ViewHolder {
        TextView mNameTextView;
        TextView mDescTextView;
        TextView mTimeTextView;
        TextView mDurationTextView;
        int position;
    }

}
