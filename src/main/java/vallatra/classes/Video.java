/*
 * Holds one camera video entry (ids, name and camera link) built from JSON or from defaults and
 * passed between Android components as a Parcelable. The parcel path writes and reads all four
 * fields in one fixed order.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Parcelable {
	private int videoID, userId;
	private String videoName, linkToCamera;
	
	/*Constructor*/
	public Video() {
		// Placeholder values for an entry with no data; the JSON constructor does not apply them.
		videoID = 0;
		userId = 0;
		videoName = "Not available";
		linkToCamera = "";
		
	}

	/**
	 * Keys are optional; a missing "name" or "link_to_camera" leaves that field null, not the
	 * no-argument defaults.
	 */
	public Video(JSONObject json) throws JSONException{
		if (json.has("id"))
			videoID = json.getInt("id");
		if (json.has("user_id"))
			userId = json.getInt("user_id");
		if (json.has("link_to_camera"))
			linkToCamera = json.getString("link_to_camera");
		if (json.has("name"))
			videoName = json.getString("name");
	}
	
	public void setVideoID(int videoID) {
		this.videoID = videoID;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public void setLinkToCamera(String linkToCamera) {
		this.linkToCamera = linkToCamera;
	}

	public int getVideoId() {
		return videoID;
	}

	public int getUserId() {
		return userId;
	}

	public String getLinkToCamera() {
		return linkToCamera;
	}

	public String getvideoName() {
		return videoName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is int, int, link, name; the Parcel constructor must read in this same order.
		dest.writeInt(videoID);
		dest.writeInt(userId);
		dest.writeString(linkToCamera);
		dest.writeString(videoName);
	}
	
	public Video(Parcel parcel) {
		videoID = parcel.readInt();
		userId = parcel.readInt();
		linkToCamera = parcel.readString();
		videoName = parcel.readString();
	}
	
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

}
