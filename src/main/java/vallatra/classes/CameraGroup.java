/*
 * Groups cameras under a title. The JSON constructor builds one Camera per element of the Items
 * array, and the Parcelable methods carry the title and the list between components.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CameraGroup implements Parcelable {


    private String title;
    private List<Camera> cameraList = new ArrayList<Camera>();

    /**
     * A missing Title leaves title null, and a missing Items key leaves the list empty. Any
     * malformed element in Items throws and stops the whole group.
     */
    public CameraGroup(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("Title"))
            this.title = jsonObject.getString("Title");

        if(jsonObject.has("Items")){
            JSONArray jsonArray = jsonObject.getJSONArray("Items");

            for(int i =0;i<jsonArray.length();i++){
                JSONObject cameraJson = jsonArray.getJSONObject(i);
                Camera camera = new Camera(cameraJson);
                Timber.d("camera name:"+ camera.getName());

                this.cameraList.add(camera);
            }
        }
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        // writeList stores each Camera together with its class name, which is why readList below
        // needs a class loader.
        parcel.writeList(cameraList);
    }

    public static final Parcelable.Creator<CameraGroup> CREATOR = new Parcelable.Creator<CameraGroup>() {
        public CameraGroup createFromParcel(Parcel in) {
            return new CameraGroup(in);
        }

        public CameraGroup[] newArray(int size) {
            return new CameraGroup[size];
        }
    };

    public CameraGroup(Parcel in) {
        this.title = in.readString();
        this.cameraList = new ArrayList<Camera>();
        // CameraGroup's loader also loads Camera, since both share a package, so the items come
        // back as Camera objects.
        in.readList(this.cameraList, getClass().getClassLoader());
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void addCamera(Camera camera){
        this.cameraList.add(camera);
    }

    public String getTitle(){
        return this.title;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this group.
     */
    public List<Camera> getCameras(){
        return this.cameraList;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
