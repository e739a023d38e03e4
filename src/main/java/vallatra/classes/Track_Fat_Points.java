/*
 * Groups a list of TrackPoint objects with a list of FatPoint objects. Both lists start empty and
 * grow only by appending.
 */
package vallatra.classes;

import java.util.ArrayList;

public class Track_Fat_Points {
    private ArrayList<TrackPoint> trackPoints;
    private ArrayList<FatPoint> fatPoints;

    public Track_Fat_Points() {
        trackPoints = new ArrayList<TrackPoint> ();
        fatPoints = new ArrayList<FatPoint> ();
    }

    public void addTrackPoint(TrackPoint trackPointObject) {
        trackPoints.add(trackPointObject);
    }

    public void addFatPoint(FatPoint fatPointObject) {
        fatPoints.add(fatPointObject);
    }

    /**
     * Returns the live list, so any change the caller makes shows up in this object.
     */
    public ArrayList<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public ArrayList<FatPoint> getFatPoints() {
        return fatPoints;
    }
}
