/*
 * Holds one vehicle trip read from a JSON record and passes it between Android components as a
 * Parcelable. The JSON constructor fills every field whose key is present, while the parcel path
 * carries only the id, the min/max times and their texts, and the distance. Fields left out of the
 * parcel come back as null or 0 after unparcelling. `toJSON` sends back only the id and the start
 * and end timestamps.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrack implements Parcelable{
	
	private int trackId;
	private String minTime;
	private String minTimeText;
	private String maxTime;
	private String maxTimeText;
	private String endAddress;
	private double totalDistance;
	private double idleTime;
	private String startTime;
	private String startTimeText;
	private String endTime;
	private String endTimeText;
	/**
	 * Selection flag set through `setChecked`; it is never filled from JSON, written to a parcel
	 * or put in `toJSON`, so it resets to false on every rebuilt copy.
	 */
	boolean isChecked = false;

	
	/**
	 * Reads values in exactly the order `writeToParcel` writes them; reordering either side
	 * misaligns every later field. Start/end times, idle time and end address stay null or 0 here.
	 */
	public VehicleTrack(Parcel parcel) {
		trackId = parcel.readInt();
		minTime = parcel.readString();
		minTimeText = parcel.readString();
		maxTime = parcel.readString();
		maxTimeText = parcel.readString();
		totalDistance = parcel.readDouble();
	}

	/**
	 * Each top-level key is optional: a missing key leaves its field at null or 0 rather than
	 * failing.
	 */
	public VehicleTrack(JSONObject vehicleJSON) throws JSONException{
		if (vehicleJSON.has("TrackId"))
			this.trackId = vehicleJSON.getInt("TrackId");
		// Once a start point object is present, both "Timestamp" and "TimestampText" must exist in
		// it, or `getString` throws JSONException; the same holds for the end point below.
		if (vehicleJSON.has("StartTrackPoint")) {
			JSONObject startTrackJSON = vehicleJSON.getJSONObject("StartTrackPoint");
			this.startTime = startTrackJSON.getString("Timestamp");
			this.startTimeText = startTrackJSON.getString("TimestampText");
		}
		if (vehicleJSON.has("EndTrackPoint")) {
			JSONObject endTrackJSON = vehicleJSON.getJSONObject("EndTrackPoint");
			this.endTime = endTrackJSON.getString("Timestamp");
			this.endTimeText = endTrackJSON.getString("TimestampText");
		}
		if (vehicleJSON.has("MinTime"))
			minTime = vehicleJSON.getString("MinTime");
		if (vehicleJSON.has("MaxTime"))
			maxTime = vehicleJSON.getString("MaxTime");
		if (vehicleJSON.has("MinTimeText"))
			minTimeText = vehicleJSON.getString("MinTimeText");
		if (vehicleJSON.has("MaxTimeText"))
			maxTimeText = vehicleJSON.getString("MaxTimeText");
		if (vehicleJSON.has("Distance"))
			totalDistance = vehicleJSON.getDouble("Distance");
		// Taken as a double in whatever unit the source sends; the key name suggests seconds, but
		// nothing here converts it.
		if (vehicleJSON.has("IdleSecondsToPrevTrip"))
			idleTime = vehicleJSON.getDouble("IdleSecondsToPrevTrip");
		if (vehicleJSON.has("EndAddress"))
			endAddress = vehicleJSON.getString("EndAddress");
	}
	
	public void setIdleTime(double idle) {
		this.idleTime = idle;
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public void setStartTime(String s) {
		this.startTime = s;
	}
	
	public void setEndAddress(String e) {
		this.endAddress = e;
	}
	
	public void setStartTimeText(String st) {
		this.startTimeText = st;
	}
	
	public void setEndTime(String e) {
		this.endTime = e;
	}
	
	public void setEndTimeText(String et) {
		this.endTimeText = et;
	}
	
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}

	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}

	public void setMinTimeText(String minTimeText) {
		this.minTimeText = minTimeText;
	}

	public void setMaxTimeText(String maxTimeText) {
		this.maxTimeText = maxTimeText;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getTrackId() {
		return trackId;
	}
	
	public String getMinTime() {
		return minTime;
	}

	public String getMinTimeText() {
		return minTimeText;
	}
	
	public String getMaxTime() {
		return maxTime;
	}

	public String getMaxTimeText() {
		return maxTimeText;
	}

	public String getEndAddress() {
		return endAddress;
	}
	
	public double getTotalDistance() {
		return totalDistance;
	}

	public double getIdleTime() {
		return idleTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getStartTimeText() {
		return startTimeText;
	}
	
	public String getEndTime() {
		return endTime;
	}

	public String getEndTimeText() {
		return endTimeText;
	}
	
	public boolean getIsChecked() {
		return this.isChecked;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must stay in step with the Parcel constructor: int, four strings, then a double.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(trackId);
		dest.writeString(minTime);
		dest.writeString(minTimeText);
		dest.writeString(maxTime);
		dest.writeString(maxTimeText);
		dest.writeDouble(totalDistance);
	}
	
	public static final Parcelable.Creator<VehicleTrack> CREATOR
	= new Parcelable.Creator<VehicleTrack>() {
		public VehicleTrack createFromParcel(Parcel in) {
			return new VehicleTrack(in);
		}

		public VehicleTrack[] newArray(int size) {
			return new VehicleTrack[size];
		}
	};
	
	/**
	 * The id goes out under "TrackInfoId", not the "TrackId" key read by the constructor. On a
	 * JSONException the result is an empty string instead of JSON, so callers must handle "".
	 */
	public String toJSON() {
		JSONObject context = new JSONObject();
		try {
			context.put("TrackInfoId", this.getTrackId());
			context.put("StartTime", this.getStartTime());
			context.put("EndTime", this.getEndTime());
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return context.toString();
	}

}
