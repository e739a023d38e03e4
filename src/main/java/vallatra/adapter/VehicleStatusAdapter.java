/*
 * Lists a vehicle's messages as name and value rows. A value equal to "true" or "false", in any
 * case, is shown as an on or off icon, and any other value is shown as text. Rows are recycled
 * through the ViewHolder kept as the view's tag, and each bind sets the visibility of both the
 * icon and the text, so a reused row shows the correct one.
 */
package vallatra.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.classes.VehicleMessages;
import vallatra.utils.TextFitTextView;

public class VehicleStatusAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;

    List<VehicleMessages> vehicleMessageList;

    /**
     * Only the context and the message list are kept; the inflater is created once here for all
     * rows.
     */
    public VehicleStatusAdapter(Context context, int resource, List<VehicleMessages> vehicleMessageList) {
        this.context = context;

        this.vehicleMessageList = vehicleMessageList;

        inflater = LayoutInflater.from(this.context);
    }


    @Override
    public int getCount() {
        return vehicleMessageList.size();
    }

    @Override
    public VehicleMessages getItem(int position) {
        return vehicleMessageList.get(position);
    }


    /**
     * The position serves as the id, so ids follow list order.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;


        final VehicleMessages vehicleMessages = vehicleMessageList.get(position);

        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.row_vehicle_status, parent,false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);

        }

        // The title and value come from separate getters: the name for the title and the
        // value-with-unit string for everything else.
        vh.txtTitle.setText(vehicleMessages.getMessageName());
        // The same string decides between icon and text. For example, "TRUE" shows the on icon,
        // "False" shows the off icon, and "12 V" is shown as text.
        if(vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true") || vehicleMessages.getMessageWithUnit().equalsIgnoreCase("false")) {
            vh.statusIcon.setVisibility(View.VISIBLE);
            vh.txtValue.setVisibility(View.GONE);
            if(vehicleMessages.getMessageWithUnit().equalsIgnoreCase("true")) {
                vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.on_icon));
            } else {
                vh.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.off_icon));
            }
        } else {
            vh.statusIcon.setVisibility(View.GONE);
            vh.txtValue.setVisibility(View.VISIBLE);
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


        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

}
