/*
 * Models one scheduled job, built from a server JSON object or from a Parcel, and carries it
 * between Android components. The JSON constructor fills whichever fields are present and derives
 * a display date from the scheduled start time. writeToParcel and the Parcel constructor move
 * eighteen values in one fixed order. The flags isAddedToCalendar and isFromPush are never
 * parcelled, so both come back false after a round trip; isFromPush can be raised afterwards
 * through setIsFromPush.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Job_New implements Parcelable{

    // json
    private int vehicleId,jobId,workerId,jobOrder,jobStatus;
    /**
     * Starts false in every constructor, either explicitly or as the Java default.
     */
    private boolean isAddedToCalendar;
    /**
     * jobDate is not read from its own JSON key; the JSON constructor derives it from
     * ScheduleStartTime in dd-MM-yyyy form.
     */
    private String jobDate,jobItems,jobScheduledStartTime,jobScheduledEndTime,startLocation,endLocation,signature,vehicleNumber;
    private double startLat,startLon,endLat,endLon;
    private double distance;

    // local
    private boolean isFromPush;

    /**
     * Leaves every numeric field at zero and every string null; only the two flags are assigned.
     */
    public Job_New()
    {
        this.isAddedToCalendar = false;
        this.isFromPush = false;

    }

    /**
     * Must read in exactly the order writeToParcel writes, since a Parcel carries no field names;
     * reading one value out of place shifts every later value. The two local flags are reset here
     * because they are not in the stream.
     */
    public Job_New(Parcel in)
    {
        this.jobId = in.readInt();
        this.vehicleId = in.readInt();
        this.jobStatus = in.readInt();
        this.jobItems = in.readString();
        this.startLocation = in.readString();
        this.endLocation = in.readString();
        this.jobScheduledStartTime = in.readString();
        this.startLat = in.readDouble();
        this.startLon = in.readDouble();
        this.endLat = in.readDouble();
        this.endLon= in.readDouble();
        this.distance= in.readDouble();
        this.workerId = in.readInt();
        this.vehicleNumber = in.readString();
        this.signature = in.readString();
        this.jobOrder = in.readInt();
        this.jobDate = in.readString();
        this.jobScheduledEndTime = in.readString();
        this.isFromPush = false;
        this.isAddedToCalendar = false;
    }

    /**
     * An absent key leaves its field at the Java default, zero or null, so a missing value cannot
     * be told apart from a real zero. JSONException propagates when a present value cannot be read
     * as the requested type.
     */
    public Job_New(JSONObject obj) throws JSONException {
        if(obj.has("Id"))
            jobId = obj.getInt("Id");

        if(obj.has("VehicleId"))
            vehicleId= obj.getInt("VehicleId");

        if(obj.has("Status"))
            jobStatus = obj.getInt("Status");

        if(obj.has("Signature"))
            signature = obj.getString("Signature");

        if(obj.has("UserId"))
            workerId = obj.getInt("UserId");

        // An explicit JSON null for JobOrder becomes 0 instead of reaching getInt.
        if(obj.has("JobOrder")) {
            if(!obj.isNull("JobOrder"))
                jobOrder = obj.getInt("JobOrder");
            else
                jobOrder = 0;
        }
        if(obj.has("Items"))
            jobItems = obj.getString("Items");

        if(obj.has("VehicleNumber"))
            vehicleNumber= obj.getString("VehicleNumber");

        if(obj.has("ScheduleStartTime")) {
            jobScheduledStartTime = obj.getString("ScheduleStartTime");

            // The pattern has no fractional seconds or zone suffix. parse(String) only needs a
            // match from the start of the text, so trailing characters are ignored, and the UTC
            // zone makes the wall time read as UTC.
            SimpleDateFormat isoFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = isoFormat.parse(jobScheduledStartTime);
                // This formatter uses the device's default time zone, so the calendar day can
                // differ from the UTC day: a start at 23:30 UTC shows as the following day on a
                // device set ahead of UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                jobDate = dateFormat.format(date);
            } catch (ParseException e) {
                // On a parse failure jobDate keeps its previous value, which is null for a freshly
                // built object, while jobScheduledStartTime still holds the raw string.
                e.printStackTrace();
            }
        }

        if(obj.has("ScheduleEndTime"))
            jobScheduledEndTime = obj.getString("ScheduleEndTime");

        if(obj.has("StartLocation"))
            startLocation = obj.getString("StartLocation");

        if(obj.has("EndLocation"))
            endLocation = obj.getString("EndLocation");

        // Unlike the end coordinates below, the start coordinates and Distance are read without an
        // isNull check, so a JSON null here makes getDouble throw and the constructor fail.
        if(obj.has("Latitude"))
            startLat = obj.getDouble("Latitude");

        if(obj.has("Longitude"))
            startLon = obj.getDouble("Longitude");

        // A null end coordinate is skipped, leaving the field at 0.0.
        if(obj.has("EndLocationLatitude"))
            if(!obj.isNull("EndLocationLatitude"))
                endLat = obj.getDouble("EndLocationLatitude");

        if(obj.has("EndLocationLongitude"))
            if(!obj.isNull("EndLocationLongitude"))
                endLon = obj.getDouble("EndLocationLongitude");

        if(obj.has("Distance"))
            distance= obj.getDouble("Distance");
        this.isFromPush = false;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setJobScheduledEndTime(String jobScheduledEndTime) {
        this.jobScheduledEndTime = jobScheduledEndTime;
    }

    public void setIsFromPush(boolean isFromPush) {
        this.isFromPush = isFromPush;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setWorkerId(int workerId) {
        this.workerId = workerId;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setJobOrder(int jobOrder) {
        this.jobOrder = jobOrder;
    }

    public void setJobDate(String jobDate) {
        this.jobDate = jobDate;
    }

    public void setJobStatus(int jobStatus) {
        this.jobStatus = jobStatus;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setJobItems(String jobItems) {
        this.jobItems = jobItems;
    }

    public void setJobScheduledStartTime(String jobScheduledStartTime) {
        this.jobScheduledStartTime = jobScheduledStartTime;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLon(double startLon) {
        this.startLon = startLon;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setEndLon(double endLon) {
        this.endLon = endLon;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getJobOrder() {
        return jobOrder;
    }

    public int getJobId() {
        return jobId;
    }

    public int getWorkerId() {
        return workerId;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getJobDate() {
        return jobDate;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    public String getJobItems() {
        return jobItems;
    }

    public String getJobScheduledStartTime() {
        return jobScheduledStartTime;
    }

    public String getJobScheduledEndTime() {
        return jobScheduledEndTime;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public String getSignature() {
        return signature;
    }

    public double getStartLat() {
        return startLat;
    }

    public double getStartLon() {
        return startLon;
    }

    public double getEndLat() {
        return endLat;
    }

    public double getEndLon() {
        return endLon;
    }

    public double getDistance() {
        return distance;
    }

    public boolean getIsFromPush() {
        return isFromPush;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order and types must mirror the Parcel constructor; adding a field means inserting the
     * matching read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // json parametere
        dest.writeInt(this.jobId);
        dest.writeInt(this.vehicleId);
        dest.writeInt(this.jobStatus);
        dest.writeString(this.jobItems);
        dest.writeString(this.startLocation);
        dest.writeString(this.endLocation);
        dest.writeString(this.jobScheduledStartTime);
        dest.writeDouble(this.startLat);
        dest.writeDouble(this.startLon);
        dest.writeDouble(this.endLat);
        dest.writeDouble(this.endLon);
        dest.writeDouble(this.distance);
        dest.writeInt(this.workerId);
        dest.writeString(this.vehicleNumber);
        dest.writeString(this.signature);
        dest.writeInt(this.jobOrder);
        dest.writeString(this.jobDate);
        dest.writeString(this.jobScheduledEndTime);
    }

    /**
     * Android uses this to rebuild instances and arrays when the object is unparcelled, for
     * example from an Intent extra.
     */
    public static final Parcelable.Creator<Job_New> CREATOR  = new Parcelable.Creator<Job_New>() {
        @Override
        public Job_New createFromParcel(Parcel in) {
            return new Job_New(in);
        }

        @Override
        public Job_New[] newArray(int size) {
            return new Job_New[size];
        }
    };

}
