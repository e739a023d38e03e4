/*
 * Groups incidents under one title, filled either from a JSON object whose Items array holds
 * incident objects or from a Parcel. Each Items element goes through Incident's JSON constructor.
 * The parcel path writes the title and then the whole list.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentGroup  implements Parcelable {
	private String title;
	private List<Incident> incidentList = new ArrayList<Incident>();


    public IncidentGroup(JSONObject tObj) throws JSONException {
        if (tObj.has("Title")) {
            this.title = tObj.getString("Title");
        }
        if (tObj.has("Items")) {
            // A missing Items key leaves the list empty; an element that is not an object throws
            // JSONException and stops the build.
            JSONArray incidentArray = tObj.getJSONArray("Items");
            for (int i = 0; i < incidentArray.length(); i++) {
                JSONObject incident_obj = incidentArray.getJSONObject(i);
                Incident incident = new Incident(incident_obj);
                this.incidentList.add(incident);
            }
        }
    }

	//setters
	public void setTitle(String title){
		this.title = title;	
	}
	
	public void addIncident(Incident incident){
		this.incidentList.add(incident);
	}
	
	
	//getters
	public String getTitle(){
		return title;
	}

	public List<Incident> getIncidents(){
		return this.incidentList;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeList(incidentList);
	}
	
    public static final Parcelable.Creator<IncidentGroup> CREATOR = new Parcelable.Creator<IncidentGroup>(){

	    public IncidentGroup createFromParcel(Parcel parcel) {
	         return new IncidentGroup(parcel);
	     }

	     public IncidentGroup[] newArray(int size) {
	         return new IncidentGroup[size];
	     }
    };
    
	public IncidentGroup(Parcel in) {
		 this.title = in.readString();
		 this.incidentList = new ArrayList<Incident>();
		 // readList appends to the list it is given and uses this class loader to find Incident's
		 // CREATOR, so an empty list is set up first.
		 in.readList(this.incidentList, getClass().getClassLoader());
	 }
	
}
