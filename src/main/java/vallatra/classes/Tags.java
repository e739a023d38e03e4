/*
 * Holds one tag with an id, a name and a colour string. It is built from a server JSON object and
 * passed between components as a Parcelable. There is no no-argument constructor.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tags implements Parcelable {

    // json
    private int tagId;
    private String tagName,tagColor;

    /**
     * Missing keys leave tagId at 0 and the name or colour null. A present TagId that is not
     * numeric makes getInt throw JSONException.
     */
    public Tags(JSONObject obj) throws JSONException {
        if(obj.has("TagId"))
            tagId = obj.getInt("TagId");

        if(obj.has("TagName"))
            tagName = obj.getString("TagName");

        if(obj.has("TagColor"))
            tagColor= obj.getString("TagColor");
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public int getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTagColor() {
        return tagColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name and colour in that order. The Parcel constructor reads the same sequence, so
     * the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tagId);
        dest.writeString(this.tagName);
        dest.writeString(this.tagColor);
    }
    public Tags(Parcel in ) {
        this.tagId = in.readInt();
        this.tagName = in.readString();
        this.tagColor = in.readString();
    }

    public static final Creator<Tags> CREATOR = new Creator<Tags>() {
        @Override
        public Tags createFromParcel(Parcel source) {

            return new Tags(source); // this is the constructor.
        }

        @Override
        public Tags[] newArray(int size) {
            return new Tags[size];
        }
    };
}
