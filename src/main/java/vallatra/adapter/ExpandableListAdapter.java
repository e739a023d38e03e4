/*
 * Backs an expandable list of incidents in which each group is an incident group's title and its
 * children are that group's incidents. The constructor copies the titles into an ordered list and
 * maps each title to its incident list, so every position lookup goes from position to title to
 * list. Child rows load the incident image through the shared image loader and fill three text
 * fields, while group rows show the title in bold. Group and child ids are their positions, and
 * the adapter reports them as unstable.
 */
package vallatra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vallatra.classes.Incident;
import vallatra.classes.IncidentGroup;

import timber.log.Timber;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * The order of this list defines group positions, and each entry is also the key into the
     * child map.
     */
    private List<String> _listDataHeader; // header titles
    // incidents keyed by header title
    private HashMap<String, List<Incident>> _listDataChild;
    /**
     * A single static instance is shared by every adapter, and each constructor call
     * re-initializes it with the configuration built there.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once per adapter and passed to every displayImage call in getChildView.
     */
    DisplayImageOptions options;

    public ExpandableListAdapter(Context context, List<IncidentGroup> listDataHeader) {
        this._listDataHeader = new ArrayList<String>();
        this._listDataChild = new HashMap<String, List<Incident>>();
        this._context = context;
        // A 2 MB memory cache, MD5-named disk cache files and LIFO task order, so the most
        // recently requested images (rows just scrolled into view) load first; worker threads run
        // two steps below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // The incident icon stands in while loading and for an empty path, and resetting the view
        // first keeps a recycled row from briefly showing the previous incident's picture.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.incident_icon)
                .showImageForEmptyUri(R.drawable.incident_icon)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading()
                .build();


        // A null list leaves both collections empty, so getGroupCount returns 0 and no rows are
        // drawn.
        if (listDataHeader != null) {
            for (int i = 0; i < listDataHeader.size(); i++) {
                Timber.d("incident group list title:" + listDataHeader.get(i).getTitle());
                this._listDataHeader.add(listDataHeader.get(i).getTitle());
                // If two groups share a title, both positions are kept but the map holds only the
                // later incident list, so both groups show the same children.
                this._listDataChild.put(listDataHeader.get(i).getTitle(), listDataHeader.get(i).getIncidents());
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // An out-of-range group or child position throws IndexOutOfBoundsException from the list
        // lookups.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Incident incident = (Incident) getChild(groupPosition, childPosition);

        // A non-null convertView is a recycled child row that already has the child layout, so
        // only its contents are rewritten.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incident_list_child, null);
        }

        ImageView incidentImage = (ImageView) convertView.findViewById(R.id.incidentImage);
        // Loading is asynchronous, so the image may appear after this method has returned the row.
        imageLoader.displayImage(incident.getImagePath(), incidentImage, options);

        TextView incidentTitle = (TextView) convertView
                .findViewById(R.id.incidentTitle);
        TextView incidentMessage = (TextView) convertView
                .findViewById(R.id.incidentMessage);
        TextView incidentTimeAgo = (TextView) convertView
                .findViewById(R.id.incidentTimeAgo);

        incidentTitle.setText(incident.getType());
        incidentMessage.setText(incident.getMessage());
        incidentTimeAgo.setText(incident.getTimeAgo());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes from the same title-keyed lookup as getChild, so the two always agree.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incident_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions, not values tied to a particular incident.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
