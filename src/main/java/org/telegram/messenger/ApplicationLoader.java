package org.telegram.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vallatra.classes.Track_Fat_Points;
import vallatra.classes.UserApps;
import vallatra.classes.Vehicle;

/**
 * The app's Application: keeps the state shared between screens (user applications, selected
 * view, vehicle list, track data for the replay map) and a few helpers.
 */
public class ApplicationLoader extends Application {

    private static final String PREFS_NAME = "MyPrefsFile";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String TRACKING_ID = "UA-00000000-1";

    private Tracker mTracker;
    private List<UserApps> userApps = new ArrayList<UserApps>();
    private int selectedViewId;
    private List<Track_Fat_Points> trackFatPointList = new ArrayList<Track_Fat_Points>();
    private List<Vehicle> vehicleList;

    /** Google Analytics tracker, created on first use. */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    /** The FCM token stored by MyFirebaseInstanceIDService, or "" when none was received yet. */
    public String getRegistrationId() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(PROPERTY_REG_ID, "");
    }

    public void setUserApps(List<UserApps> userApps) {
        this.userApps = userApps;
    }

    public List<UserApps> getuserApps() {
        return userApps;
    }

    /** Unread chat messages; chat is not part of this build, so there are none. */
    public int getTotalUnreadCount() {
        return 0;
    }

    public void setSelectedViewId(int selectedViewId) {
        this.selectedViewId = selectedViewId;
    }

    public int getSelectedViewId() {
        return selectedViewId;
    }

    public void setTrackFatPointList(ArrayList<Track_Fat_Points> trackFatPointList) {
        this.trackFatPointList = trackFatPointList;
    }

    public List<Track_Fat_Points> getTrackFatPointList() {
        return trackFatPointList;
    }

    /** Set by the vehicle list screen each time it has loaded its vehicles. */
    public void setVehicleList(List<Vehicle> vehicleList) {
        this.vehicleList = vehicleList;
    }

    public List<Vehicle> getVehicleList() {
        return vehicleList;
    }

    /**
     * Turns a server timestamp in UTC ("yyyy-MM-dd'T'HH:mm:ss", optionally followed by fraction
     * or zone, which are ignored) into device-local time text "dd-MM-yyyy hh:mm a".
     */
    public String formatDateToLocalTime(String utcTimestamp) throws ParseException {
        if (utcTimestamp == null) {
            throw new ParseException("no timestamp", 0);
        }
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = utcFormat.parse(utcTimestamp);
        SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        localFormat.setTimeZone(TimeZone.getDefault());
        return localFormat.format(date);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Adds a job to the device's calendar, with a reminder reminderMinutes before the start when
     * needReminder is set. Returns the new event id, or -1 when the calendar cannot be written.
     */
    public long pushAppointmentsToCalender(Activity activity, int jobId, String title, String description,
                                           String location, long startMillis, long endMillis,
                                           boolean needReminder, int reminderMinutes) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        ContentResolver resolver = activity.getContentResolver();
        long calendarId = 1;
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        event.put(CalendarContract.Events.DTEND, endMillis);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.HAS_ALARM, needReminder ? 1 : 0);
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return -1;
        }
        long eventId = Long.parseLong(eventUri.getLastPathSegment());

        if (needReminder) {
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        return eventId;
    }
}
