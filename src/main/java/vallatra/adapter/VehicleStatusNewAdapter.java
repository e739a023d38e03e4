/*
 * Shows a vehicle's messages as name and value rows, drawing "true" or "false" values as online or
 * offline icons and any other value as text. The row named "Immobilizer" also checks the
 * immobilizer status of the vehicle held by the hosting TabbedActivity, so the context must be
 * that activity, and it may show a spinner instead of the icon. While binding text rows, the
 * adapter also records the value of the "iccid" row in its iccid field.
 */
package vallatra.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.activity.TabbedActivity;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;
import vallatra.switchbutton.SwitchButton;
import vallatra.utils.TextFitTextView;

import timber.log.Timber;

public class VehicleStatusNewAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    boolean switchOnBoolean;
    boolean firstLoad;
    /**
     * Set only when the iccid row is bound in getView, so it holds the value from the last time
     * that row was drawn and stays null until then.
     */
    String iccid;
    List<VehicleMessages> vehicleMessageList;
    Vehicle vehicle;

    Dialog pd;
    SweetAlertDialog alert;
    final String PREFS_NAME = "MyPrefsFile";


    /**
     * The resource argument is not stored; rows always inflate the status layout used in getView.
     */
    public VehicleStatusNewAdapter(Context context, int resource, List<VehicleMessages> vehicleMessageList,Vehicle vehicle) {
        this.context = context;
        this.vehicle = vehicle;
        this.vehicleMessageList = vehicleMessageList;
        inflater = LayoutInflater.from(this.context);
        switchOnBoolean = false;
        firstLoad = true;
    }


    @Override
    public int getCount() {
        return vehicleMessageList.size();
    }

    @Override
    public VehicleMessages getItem(int position) {
        return vehicleMessageList.get(position);
    }


    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;


        final VehicleMessages vehicleMessages = vehicleMessageList.get(position);


        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.row_vehicle_status_new, parent,false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);

        }

        vh.txtTitle.setText(vehicleMessages.getMessageName());
        // The spinner is hidden at the start of every bind, so only an immobilizer row that
        // reaches a waiting case shows it.
        vh.progressView.setVisibility(View.GONE);

        if(vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true") || vehicleMessages.getMessageWithUnit().equalsIgnoreCase("false")) {
            vh.statusIcon.setVisibility(View.VISIBLE);
            vh.txtValue.setVisibility(View.GONE);
            // The immobilizer switch is hidden on every row, in both branches.
            vh.imobilizeIcon.setVisibility(View.GONE);
            if(vehicleMessages.getMessageName().equalsIgnoreCase("Immobilizer")) {


                // This reads the status from the activity's current vehicle rather than the
                // vehicle field passed to the constructor.
                int immobilizerStatus = ((TabbedActivity) context).getVehicle().getImmobilizerStatus();


                Timber.d("vehicle immobilizer status:"+immobilizerStatus+"message value:"+vehicleMessages.getMessageWithUnit());
                // Codes 0 and 100 behave like a plain boolean row. For codes 1 and 2, a value
                // still "false" shows the spinner and "true" shows online2. For codes 3 and 4, a
                // value still "true" shows the spinner and "false" shows offline2. Any other code
                // leaves the icon's image as it was.
                switch(immobilizerStatus) {
                    case 0:
                    case 100:
                        if (vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true")) {
                            vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.online2));
                        } else {
                            vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.offline2));
                        }
                        break;
                    case 1:
                    case 2:
                        if (vehicleMessages.getMessageWithUnit().equalsIgnoreCase("false")) {
                            vh.statusIcon.setVisibility(View.GONE);
                            vh.progressView.setVisibility(View.VISIBLE);
                            vh.progressView.startAnimation();
                        } else {
                            vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.online2));
                        }
                        break;
                    case 3:
                    case 4:
                        if (vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true")) {
                            vh.statusIcon.setVisibility(View.GONE);
                            vh.progressView.setVisibility(View.VISIBLE);
                            vh.progressView.startAnimation();
                        } else {
                            vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.offline2));
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true")) {
                    vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.online2));
                } else {
                    vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.offline2));
                }
            }
        } else {
            vh.statusIcon.setVisibility(View.GONE);
            vh.txtValue.setVisibility(View.VISIBLE);
            vh.imobilizeIcon.setVisibility(View.GONE);

            // The name check ignores case, and the value is kept exactly as it is shown.
            if(vehicleMessages.getMessageName().equalsIgnoreCase("iccid")) {
                iccid = vehicleMessages.getMessageWithUnit();
            }

            Timber.d("title: "+vehicleMessages.getMessageName()+" unit:"+vehicleMessages.getMessageWithUnit());
            vh.txtValue.setText(vehicleMessages.getMessageWithUnit());
        }


        return convertView;
    }


    /**
     * View Holder for caching views
     */
    public class ViewHolder {
        @Nullable @Bind(R.id.statusName) TextFitTextView txtTitle;
        @Nullable @Bind(R.id.statusValue) TextFitTextView txtValue;
        @Nullable @Bind(R.id.on_off_icon) ImageView statusIcon;
        @Nullable @Bind(R.id.progress_view) CircularProgressView progressView;
        @Nullable @Bind(R.id.imobilizeIcon) SwitchButton imobilizeIcon;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

    private Handler immobilizerHandler;
    private Runnable immobilizerRunnable;
}
