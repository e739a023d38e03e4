/*
 * Holds a point-of-interest category read from a server JSON object and passes it between
 * components as a Parcelable. There is no no-argument constructor, so instances come only from
 * JSON or from a Parcel.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiCategory implements Parcelable {

    // json
    private int applicationID,categoryId;
    private String name;

    /**
     * Absent keys leave both ids at 0 and the name null.
     */
    public PoiCategory(JSONObject obj) throws JSONException {
        if(obj.has("ApplicationID")) {
            applicationID = obj.getInt("ApplicationID");
        }
        // The key here is CategoryID with a capital D, while Poi reads CategoryId. JSONObject
        // lookup is case-sensitive, so the two spellings are not interchangeable.
        if(obj.has("CategoryID")) {
            categoryId = obj.getInt("CategoryID");
        }
        if(obj.has("Name")) {
            name= obj.getString("Name");
        }
    }

    public void setApplicationId(int applicationID) {
        this.applicationID = applicationID;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getApplicationId()
    {
        return applicationID;
    }
    public int getCategoryId()
    {
        return categoryId;
    }
    public String getName()
    {
        return name;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor below must read these three values back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.applicationID);
        dest.writeInt(this.categoryId);
        dest.writeString(this.name);
    }
    public PoiCategory(Parcel in ) {
        this.applicationID = in.readInt();
        this.categoryId = in.readInt();
        this.name = in.readString();
    }

    public static final Creator<PoiCategory> CREATOR = new Creator<PoiCategory>() {
        @Override
        public PoiCategory createFromParcel(Parcel source) {

            return new PoiCategory(source); // this is the constructor.
        }

        @Override
        public PoiCategory[] newArray(int size) {
            return new PoiCategory[size];
        }
    };
}
