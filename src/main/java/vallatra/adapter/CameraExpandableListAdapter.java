/*
 * Supplies the views of an expandable list of camera groups from two structures. The list of
 * header titles fixes the order and positions of the groups, and the map from title to cameras
 * supplies each group's children. Every child lookup goes through the title at the group position,
 * so each title must be a key in the map. Child rows load camera images through the shared
 * Universal Image Loader instance, which is initialised with defaults on first use.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.vallatra.fleetmanager.R;

import java.util.HashMap;
import java.util.List;

import vallatra.classes.Camera;

/**
 * Expandable list of camera groups: each group row shows the group title, each child row one
 * camera with its image, name, road and age. Children keep the order of the group's camera list,
 * so a child position is also the camera's index in CameraGroup.getCameras().
 */
public class CameraExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to inflate row layouts.
     */
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // cameras keyed by header title
    private HashMap<String, List<Camera>> _listDataChild;
    /**
     * The singleton instance, shared by everything in the app that loads images through it.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public CameraExpandableListAdapter(Context context, List<String> listDataHeader,
                                       HashMap<String, List<Camera>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        // init only runs while no configuration is set, so one set elsewhere in the app is kept.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        // Shows the camera icon while loading and for an empty URL. resetViewBeforeLoading clears
        // a recycled ImageView so it does not show the previous camera's picture while the new one
        // loads, and cacheInMemory keeps decoded images for scrolling.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.camera_icon)
                .showImageForEmptyUri(R.drawable.camera_icon)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .build();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Title first, then the camera list for that title, then the child index; for example,
        // group 1 with headers ["North", "South"] gives the "South" list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        Camera camera = (Camera) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.row_camera_child, null);
        }
        ImageView cameraImage = (ImageView) convertView.findViewById(R.id.cameraImage);
        // The load runs asynchronously, and the loader binds it to this ImageView, so a recycled
        // row ends up showing the latest camera given to it.
        imageLoader.displayImage(camera.getImageUrl(), cameraImage, options);
        ((TextView) convertView.findViewById(R.id.cameraName)).setText(camera.getName());
        ((TextView) convertView.findViewById(R.id.cameraRoad)).setText(camera.getRoadName());
        ((TextView) convertView.findViewById(R.id.cameraTimeAgo)).setText(camera.getTimeAgo());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group row is reused and only its text is reset; the group row uses the
        // incident list's group layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.incident_list_group, null);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and positions change whenever the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Makes child rows clickable, so a child click listener receives them.
        return true;
    }
}
