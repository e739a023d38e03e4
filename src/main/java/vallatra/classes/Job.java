/*
 * Holds one dispatch job, with its locations, schedule, worker, route job and custom fields. It is
 * built from a server JSON object, from the no-argument constructor, or from a Parcel. The JSON
 * constructor copies keys when present and derives jobDate as a day-month-year string from
 * JobScheduledTime. It also takes customerId from a location custom field labelled Customer ID and
 * ends with a non-null routeJob whenever it returns normally. writeToParcel and the Parcel
 * constructor share one fixed sequence of eighteen values, ending with routeJob through writeValue
 * and the job custom field list through writeList.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job  implements Parcelable {
	
	private int dispatchJobId;
	private int applicationId;
	private int workerId;
    private int jobStateId;
	private int jobOrder;
    private int dispatchRouteId;
	private String description;
	private String jobScheduledTime;
    private String startLocation;
    private String endLocation;
	private double startLat;
	private double startLon;
    private double endLat;
    private double endLon;
	private double distance;
    private int numAllowedActiveWorkers;
    /**
     * Boxed Boolean, so getDisabled returns null until something sets it; unboxing that null into
     * a boolean throws NullPointerException.
     */
    private Boolean isDisabled;
    /**
     * The JSON and no-argument constructors both leave this non-null; the Parcel constructor takes
     * whatever readValue returns.
     */
    private RouteJob routeJob;

    public Boolean getDisabled() {
        return isDisabled;
    }

    public void setDisabled(Boolean disabled) {
        isDisabled = disabled;
    }

    public int getDispatchRouteId() {
        return dispatchRouteId;
    }

    public void setDispatchRouteId(int dispatchRouteId) {
        this.dispatchRouteId = dispatchRouteId;
    }

    public int getNumAllowedActiveWorkers() {
        return numAllowedActiveWorkers;
    }

    public void setNumAllowedActiveWorkers(int numAllowedActiveWorkers) {
        this.numAllowedActiveWorkers = numAllowedActiveWorkers;
    }

    public RouteJob getRouteJob() {
        return routeJob;
    }

    public void setRouteJob(RouteJob routeJob) {
        this.routeJob = routeJob;
    }

    /**
     * Writes the same field as setIsFromPush; setAddedToCalendar below likewise duplicates
     * setIsAddedToCalendar.
     */
    public void setFromPush(boolean isFromPush) {
        this.isFromPush = isFromPush;
    }

    public void setAddedToCalendar(boolean isAddedToCalendar) {
        this.isAddedToCalendar = isAddedToCalendar;
    }

	private String workerName;
	private String jobDate;
    /**
     * Both flags start false, and the JSON constructor sets isFromPush to false again explicitly.
     */
    private boolean isFromPush = false;
    private boolean isAddedToCalendar = false;
    /**
     * Starts as an empty string so it is never null after the JSON constructor, even when no
     * Customer ID field exists.
     */
    private String customerId = "";
    /**
     * The two lists hold different data: LocationCustomFields entries go in the first,
     * CustomFields entries in the second.
     */
    private List<LocationCustomField> customFieldsList = new ArrayList<LocationCustomField>();
    private List<JobCustomField> jobCustomFieldsList = new ArrayList<JobCustomField>();


    public void setJobCustomFieldsList(List<JobCustomField> jobCustomFieldsList) {
        this.jobCustomFieldsList = jobCustomFieldsList;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Gives callers an empty RouteJob so getRouteJob can be used at once; every other field keeps
     * its declared default.
     */
    public Job() {
        this.routeJob = new RouteJob();
    }

    //constructor
	public Job(JSONObject mObj) throws JSONException {
		if (mObj.has("DispatchJobId")){
			this.dispatchJobId = mObj.getInt("DispatchJobId");
		}
        if (mObj.has("ApplicationId")){
            this.applicationId = mObj.getInt("ApplicationId");
        }
        if (mObj.has("JobStateId")) {
            this.jobStateId = mObj.getInt("JobStateId");
        }
        // A job sent with "WorkerId": null keeps workerId at 0 instead of failing in getInt.
        if (mObj.has("WorkerId") && !mObj.isNull("WorkerId")) {
            this.workerId = mObj.getInt("WorkerId");
        }
        // An absent or null JobOrder both produce 0.
        if (mObj.has("JobOrder") && !mObj.isNull("JobOrder")) {
            this.jobOrder = mObj.getInt("JobOrder");
        }else{
            this.jobOrder = 0;
        }
        if (mObj.has("Description")){
            this.description = mObj.getString("Description");
        }
        if (mObj.has("Worker")){
            this.workerName = mObj.getString("Worker");
        }
        if (mObj.has("JobScheduledTime")){
            // The raw string is kept even when the parse below fails, so getJobScheduledTime still
            // returns it.
            this.jobScheduledTime = mObj.getString("JobScheduledTime");
            // The input is read as UTC, but the output format below gets no time zone and so uses
            // the device default. For example, 23:00 UTC shown in a zone two hours ahead becomes
            // 01:00 and lands on the next calendar day.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse(String) can stop before the end of the text, so trailing fractional
                // seconds after the seconds field do not cause a failure.
                Date d = f.parse(mObj.getString("JobScheduledTime"));
                jobDate = new SimpleDateFormat("dd-MM-yyyy").format(d);
            } catch (ParseException e) {
                // On a parse failure only the stack trace is printed; jobDate stays null and the
                // constructor carries on.
                e.printStackTrace();
            }
        }
        if (mObj.has("StartLocation")){
            this.startLocation = mObj.getString("StartLocation");
        }
        if (mObj.has("EndLocation")){
            this.endLocation = mObj.getString("EndLocation");
        }
        if (mObj.has("StartLocationLatitude") && !mObj.isNull("StartLocationLatitude")){
            this.startLat = mObj.getDouble("StartLocationLatitude");
        }
        if (mObj.has("StartLocationLongitude") && !mObj.isNull("StartLocationLongitude")){
            this.startLon = mObj.getDouble("StartLocationLongitude");
        }
        if (mObj.has("EndLocationLatitude") && !mObj.isNull("EndLocationLatitude")){
            this.endLat = mObj.getDouble("EndLocationLatitude");
        }
        if (mObj.has("EndLocationLongitude") && !mObj.isNull("EndLocationLongitude")){
            this.endLon = mObj.getDouble("EndLocationLongitude");
        }
        if (mObj.has("Distance")){
            this.distance = mObj.getDouble("Distance");
        }
        this.isFromPush = false;

        // isNull is true both for a JSON null and for an absent key, so an absent or null RouteJob
        // gets an empty RouteJob and only an object value is parsed.
        if (mObj.has("RouteJob") && !mObj.isNull("RouteJob")) {
            JSONObject routeJobObj = mObj.getJSONObject("RouteJob");
            this.routeJob = new RouteJob(routeJobObj);
        }else if (mObj.isNull("RouteJob")){
            this.routeJob = new RouteJob();
        }


        // When several location fields match Customer ID, each overwrites customerId, so the last
        // one in the array wins.
        if (mObj.has("LocationCustomFields") && !mObj.isNull("LocationCustomFields")) {
            JSONArray customFieldsArray = mObj.getJSONArray("LocationCustomFields");
            for (int i = 0; i < customFieldsArray.length(); i++) {
                JSONObject customFieldsObj = customFieldsArray.getJSONObject(i);
                LocationCustomField customField = new LocationCustomField(customFieldsObj);
                this.customFieldsList.add(customField);

                // The match ignores case, so "customer id" counts, but the words and the single
                // space must match exactly.
                if(customField.getFieldLabel().equalsIgnoreCase("Customer ID")){
                    this.customerId = customField.getValue();
                }
            }
        }
        if (mObj.has("CustomFields") && !mObj.isNull("CustomFields")) {
            JSONArray jobCustomFieldsArray = mObj.getJSONArray("CustomFields");
            for (int i = 0; i < jobCustomFieldsArray.length(); i++) {
                JSONObject jobCustomFieldsObj = jobCustomFieldsArray.getJSONObject(i);
                JobCustomField jobCustomField = new JobCustomField(jobCustomFieldsObj);

                this.jobCustomFieldsList.add(jobCustomField);

            }
        }

	}

    public String getDescription(){
        return this.description;
    }

    public boolean isFromPush(){
        return this.isFromPush;
    }

    public boolean isAddedToCalendar(){
        return this.isAddedToCalendar;
    }

    public void setIsAddedToCalendar(boolean flag){
        this.isAddedToCalendar = flag;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this job.
     */
    public List<LocationCustomField> getCustomFieldsList() {
        return customFieldsList;
    }

    public void setCustomFieldsList(List<LocationCustomField> customFieldsList) {
        this.customFieldsList = customFieldsList;
    }

    public void setIsFromPush(boolean b){
        this.isFromPush = b;
    }

    public List<JobCustomField> getJobCustomFieldsList() {
        return jobCustomFieldsList;
    }

    //setters
	public void setDispatchJobId(int id){
		this.dispatchJobId = id;
	}
	public void setWorkerId(int id){
		this.workerId = id;
	}
	public void setWorkerName(String name){
		this.workerName = name;
	}
	public void setJobOrder(int order){
		this.jobOrder = order;
	}
	public void setJobDate(String date){
		this.jobDate = date;
	}
    public void setJobStateId(int id){
        this.jobStateId = id;
    }
	public void setApplicationId(int appId){
		this.applicationId = appId;
	}
    public void setDescription(String desc){
        this.description = desc;
    }
	public void setJobScheduledTime(String time){
		this.jobScheduledTime = time;
	}
    public void setStartLocation(String start){
        this.startLocation = start;
    }
    public void setEndLocation(String end){
        this.endLocation = end;
    }
	public void setStartLat(double lat){
		this.startLat = lat;
	}
	public void setStartLon(double lon){
		this.startLon = lon;
	}
    public void setEndLat(double lat){
        this.endLat = lat;
    }
    public void setEndLon(double lon){
        this.endLon = lon;
    }
	public void setDistance(double distance){
		this.distance = distance;
	}

    //getters
    public int getJobOrder(){
        return this.jobOrder;
    }
	public int getDispatchJobId(){
		return this.dispatchJobId;
	}
	public int getWorkerId(){
		return this.workerId;
	}
    public String getWorkerName(){
        return this.workerName;
    }
	public int getApplicationId(){
		return this.applicationId;
	}
    public String getJobDate(){
        return this.jobDate;
    }
    public int getJobStateId(){
        return this.jobStateId;
    }
    /**
     * Returns the same field as getDescription; getIsFromPush further down likewise matches
     * isFromPush.
     */
    public String getDesc(){
        return this.description;
    }
    public String getJobScheduledTime(){
        return this.jobScheduledTime;
    }
    public String getStartLocation(){
        return this.startLocation;
    }
    public String getEndLocation(){
        return this.endLocation;
    }
    public double getStartLat(){
        return this.startLat;
    }
    public double getStartLon(){
        return this.startLon;
    }
    public double getEndLat(){
        return this.endLat;
    }
    public double getEndLon(){
        return this.endLon;
    }
	public double getDistance(){
		return this.distance;
	}
    public boolean getIsFromPush(){
        return this.isFromPush;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel format and must match the Parcel constructor read for read.
        dest.writeInt(dispatchJobId);
        dest.writeInt(applicationId);
        dest.writeInt(jobStateId);
        dest.writeString(description);
        dest.writeString(startLocation);
        dest.writeString(endLocation);
        dest.writeString(jobScheduledTime);
        dest.writeDouble(startLat);
        dest.writeDouble(startLon);
        dest.writeDouble(endLat);
        dest.writeDouble(endLon);
		dest.writeDouble(distance);
        dest.writeInt(workerId);
        dest.writeString(workerName);
        dest.writeString(jobDate);
        dest.writeString(customerId);
        // writeValue stores a type tag with the object, so readValue can rebuild it; the loader
        // passed there resolves the class.
        dest.writeValue(routeJob);
        dest.writeList(jobCustomFieldsList);
	}

    public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>(){
		
	    public Job createFromParcel(Parcel parcel) {
	         return new Job(parcel);
	     }

	     public Job[] newArray(int size) {
	         return new Job[size];
	     }
    };
    
	public Job(Parcel in) {

    dispatchJobId = in.readInt();
    applicationId = in.readInt();
    jobStateId = in.readInt();
    description = in.readString();
    startLocation = in.readString() ;
    endLocation = in.readString() ;
    jobScheduledTime = in.readString();
    startLat = in.readDouble();
    startLon = in.readDouble();
    endLat = in.readDouble();
    endLon = in.readDouble();
    distance = in.readDouble();
    workerId = in.readInt() ;
    workerName = in.readString() ;
    jobDate = in.readString() ;
    customerId = in.readString();
    // The cast relies on the value written here being a RouteJob or null; readValue returns null
    // when null was written.
    routeJob = (RouteJob) in.readValue(getClass().getClassLoader());
    this.jobCustomFieldsList = new ArrayList<JobCustomField>();
    // readList appends into the given list, so a fresh empty list is assigned just before.
    in.readList(this.jobCustomFieldsList, getClass().getClassLoader());

	 }
}
