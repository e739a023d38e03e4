/*
 * Keeps a local SQLite copy of jobs in one table, storing each Job as a flat row: its own scalar
 * values, the four values of its RouteJob, and its custom field list serialized to JSON text.
 * addJob and updateJob turn a Job into ContentValues, while the five read methods run a SELECT *
 * and rebuild Job, RouteJob and JobCustomField objects by reading columns at fixed positions 1 to
 * 18. Rows are found by the text job_id column, which holds the dispatch job id, so updates, state
 * changes and deletes all key on that value. The remaining methods inspect, empty or count the
 * table, and two of them drop it and recreate it through onCreate.
 */
package vallatra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import vallatra.classes.Job;
import vallatra.classes.JobCustomField;
import vallatra.classes.RouteJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Each public method gets its database handle from the helper itself. addJob, deleteEntryByKEY_ID
 * and deleteAllData close that handle before returning, while the readers, updateJob and
 * updateJobCompletion leave it open; a later call on a closed helper opens a new connection.
 */
public class DatabaseHandlerJobs extends SQLiteOpenHelper {

    Context context;

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "DBUpdatedJobs";

    // Jobs table name
    private static final String TABLE_NAME = "UpdatedJobs";

    // Jobs Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Holds the dispatch job id as text. updateJob, updateJobCompletion and deleteEntryByKEY_ID
     * all match rows on this column, and the readers parse it back to an int. The column has no
     * UNIQUE constraint, so adding the same job twice yields two rows that every later update or
     * delete touches together.
     */
    private static final String KEY_JOBID = "job_id";
    private static final String KEY_JOB_STATE_ID = "job_state_id";
    private static final String KEY_JOB_ORDER = "job_order";
    private static final String KEY_DESCRIPTION = "job_description";
    private static final String KEY_START_LOCATION = "job_start_location";
    /**
     * Despite its name, this column receives the job's scheduled time in addJob and updateJob, and
     * getAllJobs sorts on it.
     */
    private static final String KEY_ASSIGNED_DATE = "job_assigned_date";
    private static final String KEY_JOB_DATE = "job_date";
    private static final String KEY_START_LAT = "job_start_lat";
    private static final String KEY_START_LON = "job_start_lon";
    private static final String KEY_DISTANCE = "job_distance";
    private static final String KEY_CUSTOMER_ID = "job_customer_id";
    /**
     * Holds the job's own dispatch route id, kept apart from the RouteJob's route id in the column
     * below.
     */
    private static final String KEY_ROUTE_ID = "job_route_id";
    private static final String KEY_NUM_ALLOWED_ACTIVE_WORKERS = "job_num_allowed_active_workers";
    /**
     * This and the next three columns flatten the job's RouteJob into the same row; readers
     * rebuild a RouteJob from positions 14 to 17.
     */
    private static final String KEY_ROUTE_JOB_DISPATCH_ROUTE_ID = "route_job_dispatch_route_id";
    private static final String KEY_ROUTE_JOB_NAME = "route_job_name";
    private static final String KEY_ROUTE_JOB_COLOR = "route_job_color";
    private static final String KEY_ROUTE_JOB_LABEL = "route_job_label";
    /**
     * Holds a JSON object whose custom_fields entry carries the job's custom field list; the
     * readers read it back at position 18.
     */
    private static final String KEY_CUSTOM_FIELDS = "job_custom_fields";


    /**
     * The helper opens lazily: the database file and table are only created by the first
     * getWritableDatabase or getReadableDatabase call, which runs onCreate.
     */
    public DatabaseHandlerJobs(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Reads only the column layout of the table and reports whether the given name is among its
     * columns. Any exception, such as a missing table, yields false instead of propagating.
     * Example: "job_distance" returns true on a table made by onCreate, while "job_color" returns
     * false because the column is named route_job_color.
     */
    public boolean existsColumnInTable(String columnToCheck) {
        boolean isExist = false;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mCursor = null;
        int value;
        try {
            // query no rows, only the column layout
            mCursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
            // getColumnIndex() gives us the index (0 to ...) of the column or - 1 if the column doesn't exist
            value = mCursor.getColumnIndex(columnToCheck);
            // getColumnIndex returns -1 for an unknown name, so any index from 0 upward means the
            // column is present.
            if (value != -1) {
                isExist = true;
            }
        } catch (Exception e) {
            if (mCursor != null) mCursor.close();
            // The finally block still runs after this return and closes the cursor again.
            return isExist;
        } finally {
            if (mCursor != null) mCursor.close();
        }
        return isExist;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order here fixes the positions the readers use: id is 0, job_id is 1, and so on
        // up to job_custom_fields at 18, because SELECT * returns columns in declaration order.
        // Inserting or reordering a column shifts every cursor.getString index below. id is an
        // INTEGER PRIMARY KEY that no method ever writes, so SQLite assigns it on each insert.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JOBID + " TEXT," + KEY_JOB_STATE_ID + " INTEGER,"
                + KEY_JOB_ORDER + " INTEGER," + KEY_DESCRIPTION + " TEXT,"
                + KEY_START_LOCATION + " TEXT," + KEY_ASSIGNED_DATE + " TEXT,"
                + KEY_JOB_DATE + " TEXT,"
                + KEY_START_LAT + " FLOAT," + KEY_START_LON + " FLOAT," + KEY_DISTANCE + " FLOAT,"
                + KEY_CUSTOMER_ID + " TEXT," + KEY_ROUTE_ID + " INTEGER," + KEY_NUM_ALLOWED_ACTIVE_WORKERS + " INTEGER,"
                + KEY_ROUTE_JOB_DISPATCH_ROUTE_ID + " INTEGER," + KEY_ROUTE_JOB_NAME + " TEXT," + KEY_ROUTE_JOB_COLOR + " TEXT,"
                + KEY_ROUTE_JOB_LABEL + " TEXT," + KEY_CUSTOM_FIELDS + " TEXT" + ")";


        Timber.d("create update job table:" + CREATE_CONTACTS_TABLE);
        // The statement has no IF NOT EXISTS, so running it while the table exists throws an
        // SQLException. getOnGoingJob, deleteAllData and reset call it directly, and each of them
        // does so only after the table is dropped or reported missing.
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);
    }


    /**
     * Looks up the name in sqlite_master and returns true when at least one row matches; the name
     * is bound as a parameter, so any table name can be checked. When openDb is true, the handle
     * is replaced by one from getReadableDatabase before the query, and the writable one is closed
     * first if it is not read-only.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (openDb) {
            if (db == null || !db.isOpen()) {
                db = getReadableDatabase();
            }

            if (!db.isReadOnly()) {
                db.close();
                db = getReadableDatabase();
            }
        }

        // A table and its indexes share the same tbl_name in sqlite_master, and DISTINCT collapses
        // them to one row; any count above zero means the table exists.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    // Adding new job
    public void addJob(Job mJob) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The dispatch id is stored as decimal text, e.g. 42 becomes "42". updateJob and the
        // delete methods build their match value the same way, so the two forms line up.
        values.put(KEY_JOBID, String.valueOf(mJob.getDispatchJobId()));
        values.put(KEY_JOB_STATE_ID, mJob.getJobStateId());
        values.put(KEY_JOB_ORDER, mJob.getJobOrder());
        values.put(KEY_DESCRIPTION, mJob.getDesc());
        values.put(KEY_START_LOCATION, mJob.getStartLocation());
        // The scheduled time goes into the job_assigned_date column, which is the one getAllJobs
        // orders by.
        values.put(KEY_ASSIGNED_DATE, mJob.getJobScheduledTime());
        values.put(KEY_JOB_DATE, mJob.getJobDate());
        values.put(KEY_START_LAT, mJob.getStartLat());
        values.put(KEY_START_LON, mJob.getStartLon());
        values.put(KEY_DISTANCE, mJob.getDistance());
        values.put(KEY_CUSTOMER_ID, mJob.getCustomerId());
        values.put(KEY_ROUTE_ID, mJob.getDispatchRouteId());
        values.put(KEY_NUM_ALLOWED_ACTIVE_WORKERS, mJob.getNumAllowedActiveWorkers());

        // getRouteJob() must not be null here, or these four calls throw NullPointerException
        // before anything is inserted.
        values.put(KEY_ROUTE_JOB_DISPATCH_ROUTE_ID, mJob.getRouteJob().getDispatchRouteId());
        values.put(KEY_ROUTE_JOB_NAME, mJob.getRouteJob().getName());
        values.put(KEY_ROUTE_JOB_COLOR, mJob.getRouteJob().getColor());
        values.put(KEY_ROUTE_JOB_LABEL, mJob.getRouteJob().getLabel());

        // Gson turns the custom field list into a JsonArray, which is wrapped in an org.json
        // object under the key custom_fields. The readers fetch that key with getString and parse
        // the text again as a JSONArray, so both sides must keep the same key and shape. A null
        // list makes toJsonTree return JsonNull, and getAsJsonArray then throws
        // IllegalStateException.
        JsonArray gsonArr = new GsonBuilder().create().toJsonTree(mJob.getJobCustomFieldsList()).getAsJsonArray();
        JSONObject obj = new JSONObject();
        try {
            // A JSONException is only logged. In that case the object stays empty, the row is
            // written without a custom_fields key, and readers later skip the custom field list
            // for that job.
            obj.put("custom_fields", gsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        values.put(KEY_CUSTOM_FIELDS, obj.toString());
        Timber.d("db job scheduled time: " + mJob.getJobScheduledTime() + "job date:" + mJob.getJobDate());
        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    // Getting All Jobs By Selected Date
    public List<Job> getJobsByDate(String JOB_DATE) {

        // Returns every stored job whose job_date text equals the argument exactly, highest
        // job_order first; a date with no rows gives an empty list.
        List<Job> jobList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_date= ? order by job_order DESC";
        // The date is bound as a parameter and compared as plain text, so it must use the same
        // format as the stored job_date values.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(JOB_DATE)});
        Timber.d("get jobs by date job query:" + selectQuery);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                // Each row is decoded by position, in the order onCreate declares.
                // Integer.parseInt and Float.parseFloat throw NumberFormatException on a null or
                // non-numeric value, which is not caught here, so one such row ends the whole call
                // once the finally block has closed the cursor.
                do {
                    Job contact = new Job();
                    // job_id text goes back through parseInt, reversing the String.valueOf used in
                    // addJob; "42" becomes 42.
                    contact.setDispatchJobId(Integer.parseInt(cursor.getString(1)));
                    contact.setJobStateId(Integer.parseInt(cursor.getString(2)));
                    contact.setJobOrder(Integer.parseInt(cursor.getString(3)));
                    contact.setDescription(cursor.getString(4));
                    contact.setStartLocation(cursor.getString(5));
                    contact.setJobScheduledTime(cursor.getString(6));
                    contact.setJobDate(cursor.getString(7));
                    // A FLOAT column read through getString yields its decimal text, such as
                    // "12.5", which parseFloat turns back into 12.5f.
                    contact.setStartLat(Float.parseFloat(cursor.getString(8)));
                    contact.setStartLon(Float.parseFloat(cursor.getString(9)));
                    contact.setDistance(Float.parseFloat(cursor.getString(10)));
                    contact.setCustomerId(cursor.getString(11));
                    contact.setDispatchRouteId(Integer.parseInt(cursor.getString(12)));
                    contact.setNumAllowedActiveWorkers(Integer.parseInt(cursor.getString(13)));

                    RouteJob routeJob = new RouteJob();
                    // Every row gets a fresh RouteJob built from positions 14 to 17, so each
                    // returned job has a non-null RouteJob.
                    routeJob.setDispatchRouteId(Integer.parseInt(cursor.getString(14)));
                    routeJob.setName(cursor.getString(15));
                    routeJob.setColor(cursor.getString(16));
                    routeJob.setLabel(cursor.getString(17));

                    contact.setRouteJob(routeJob);

                    //converting raw json back to JSONARRay from DB
                    JSONObject obj;
                    // If the custom field JSON fails to parse, the JSONException is logged and the
                    // job is still added to the list; only the setJobCustomFieldsList call is
                    // skipped.
                    try {
                        obj = new JSONObject(cursor.getString(18));
                        // getString returns the custom_fields value as text, which is then parsed
                        // a second time into a JSONArray; a stored object without that key throws
                        // JSONException here.
                        String jsonstr1 = obj.getString("custom_fields");

                        Timber.d("121212 json string:" + jsonstr1);

                        JSONArray ar = new JSONArray(jsonstr1);

                        Timber.d("121212 json customFieldsJsonArray:" + ar);
                        List<JobCustomField> jobCustomFieldsList = new ArrayList<>();

                        // An empty array skips the loop, but setJobCustomFieldsList is still
                        // called with an empty list.
                        if (ar.length() != 0) {
                            for (int i = 0; i < ar.length(); i++) {

                                JSONObject mJsonObject = ar.getJSONObject(i);
                                // Each array element is handed to the JobCustomField JSON
                                // constructor, so elements must be objects; a non-object element
                                // throws JSONException and the job gets no list set.
                                JobCustomField jobCustomField = new JobCustomField(mJsonObject);
                                jobCustomFieldsList.add(jobCustomField);
                            }
                        }
                        contact.setJobCustomFieldsList(jobCustomFieldsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Adding contact to list
                    jobList.add(contact);


                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when a parse error ends the loop early;
            // the database handle itself stays open.
            cursor.close();
        }
        // return contact list
        return jobList;
    }

    // Getting All Jobs By Job State
    public List<Job> getJobByJobState(int JOB_STATE) {

        // Uses the same row decoding as getJobsByDate, but filters on job_state_id instead of the
        // date, highest job_order first.
        List<Job> jobList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id= '" + JOB_STATE + "' order by job_order DESC";
        // The state is concatenated into the SQL inside quotes instead of being bound. Because
        // job_state_id has INTEGER affinity, SQLite converts the quoted text before comparing, so
        // state 5 still matches through '5'.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        Timber.d("get jobs by state job query:" + selectQuery);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Job contact = new Job();
                    contact.setDispatchJobId(Integer.parseInt(cursor.getString(1)));
                    contact.setJobStateId(Integer.parseInt(cursor.getString(2)));
                    contact.setJobOrder(Integer.parseInt(cursor.getString(3)));
                    contact.setDescription(cursor.getString(4));
                    contact.setStartLocation(cursor.getString(5));
                    contact.setJobScheduledTime(cursor.getString(6));
                    contact.setJobDate(cursor.getString(7));
                    contact.setStartLat(Float.parseFloat(cursor.getString(8)));
                    contact.setStartLon(Float.parseFloat(cursor.getString(9)));
                    contact.setDistance(Float.parseFloat(cursor.getString(10)));
                    contact.setCustomerId(cursor.getString(11));
                    contact.setDispatchRouteId(Integer.parseInt(cursor.getString(12)));
                    contact.setNumAllowedActiveWorkers(Integer.parseInt(cursor.getString(13)));

                    RouteJob routeJob = new RouteJob();
                    routeJob.setDispatchRouteId(Integer.parseInt(cursor.getString(14)));
                    routeJob.setName(cursor.getString(15));
                    routeJob.setColor(cursor.getString(16));
                    routeJob.setLabel(cursor.getString(17));

                    contact.setRouteJob(routeJob);


                    //converting raw json back to JSONARRay from DB
                    JSONObject obj;
                    try {
                        obj = new JSONObject(cursor.getString(18));
                        String jsonstr1 = obj.getString("custom_fields");

                        Timber.d("121212 json string:" + jsonstr1);

                        JSONArray ar = new JSONArray(jsonstr1);
                        Timber.d("121212 json customFieldsJsonArray:" + ar);
                        List<JobCustomField> jobCustomFieldsList = new ArrayList<>();

                        if (ar.length() != 0) {
                            for (int i = 0; i < ar.length(); i++) {

                                JSONObject mJsonObject = ar.getJSONObject(i);
                                JobCustomField jobCustomField = new JobCustomField(mJsonObject);
                                jobCustomFieldsList.add(jobCustomField);
                            }
                        }
                        contact.setJobCustomFieldsList(jobCustomFieldsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Adding contact to list
                    jobList.add(contact);


                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // return contact list
        return jobList;
    }

    // Getting ongoing jobs of a date; creates the table if it is missing
    public List<Job> getOnGoingJob(String CURRENT_DATE, int SORT_TYPE, int SORT_ORDER) {

        // Returns jobs of the given date whose state is 1 or 3. SORT_TYPE 2 orders by job_distance
        // and any other value orders by job_order; SORT_ORDER 0 sorts ascending and any other
        // value descending. Example: SORT_TYPE 2 with SORT_ORDER 1 picks the job_distance DESC
        // query, while SORT_TYPE 0 with SORT_ORDER 0 picks job_order ASC.
        List<Job> jobList = new ArrayList<>();
        // Select All Query
        String selectQuery;
        if (SORT_TYPE == 2) {
            if (SORT_ORDER == 0) {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (1,3) AND job_date= ? order by job_distance ASC";
            } else {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (1,3) AND job_date= ? order by job_distance DESC";
            }
        } else {
            if (SORT_ORDER == 0) {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (1,3) AND job_date= ? order by job_order ASC";
            } else {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (1,3) AND job_date= ? order by job_order DESC";
            }
        }


        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor;
        // Unlike the other readers, this try also covers rawQuery, so a missing table becomes an
        // empty result instead of an exception.
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(CURRENT_DATE)});
            // The inner finally closes the cursor before any SQLiteException reaches the outer
            // catch. Because jobList is filled in place, such an exception in the middle of the
            // loop returns the rows read so far.
            try {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        Job contact = new Job();
                        contact.setDispatchJobId(Integer.parseInt(cursor.getString(1)));
                        contact.setJobStateId(Integer.parseInt(cursor.getString(2)));
                        contact.setJobOrder(Integer.parseInt(cursor.getString(3)));
                        contact.setDescription(cursor.getString(4));
                        contact.setStartLocation(cursor.getString(5));
                        contact.setJobScheduledTime(cursor.getString(6));
                        contact.setJobDate(cursor.getString(7));
                        contact.setStartLat(Float.parseFloat(cursor.getString(8)));
                        contact.setStartLon(Float.parseFloat(cursor.getString(9)));
                        contact.setDistance(Float.parseFloat(cursor.getString(10)));
                        contact.setCustomerId(cursor.getString(11));
                        contact.setDispatchRouteId(Integer.parseInt(cursor.getString(12)));
                        contact.setNumAllowedActiveWorkers(Integer.parseInt(cursor.getString(13)));

                        RouteJob routeJob = new RouteJob();
                        routeJob.setDispatchRouteId(Integer.parseInt(cursor.getString(14)));
                        routeJob.setName(cursor.getString(15));
                        routeJob.setColor(cursor.getString(16));
                        routeJob.setLabel(cursor.getString(17));

                        contact.setRouteJob(routeJob);

                        //converting raw json back to JSONARRay from DB
                        JSONObject obj;
                        try {
                            obj = new JSONObject(cursor.getString(18));
                            String jsonstr1 = obj.getString("custom_fields");

                            Timber.d("121212 json string:" + jsonstr1);

                            JSONArray ar = new JSONArray(jsonstr1);
                            Timber.d("121212 json customFieldsJsonArray:" + ar);
                            List<JobCustomField> jobCustomFieldsList = new ArrayList<>();

                            if (ar.length() != 0) {
                                for (int i = 0; i < ar.length(); i++) {

                                    JSONObject mJsonObject = ar.getJSONObject(i);
                                    JobCustomField jobCustomField = new JobCustomField(mJsonObject);
                                    jobCustomFieldsList.add(jobCustomField);
                                }
                            }
                            contact.setJobCustomFieldsList(jobCustomFieldsList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Logs the list size before this row is added, so the first row logs 0.
                        Timber.d("job list 0101:" + jobList.size());
                        // Adding contact to list
                        jobList.add(contact);


                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            // return contact list
            return jobList;
        } catch (SQLiteException e) {
            // Only a message containing "no such table" leads to onCreate; other SQLite errors
            // skip creation and fall through to the same return. The query is not retried, so the
            // call that creates the table returns an empty list, and the next call reads the new
            // table.
            if (e.getMessage().contains("no such table")) {
                Log.e("Error", "Creating table " + TABLE_NAME + "because it doesn't exist!");
                // onCreate runs on the handle obtained above, which is still open at this point.
                onCreate(db);
            }

            Timber.d("get on going job job query:" + selectQuery);
            return jobList;

        }
    }

    /**
     * Works like getOnGoingJob but selects state 5, with the same sorting rules: SORT_TYPE 2 sorts
     * by distance and SORT_ORDER 0 sorts ascending. There is no handling for a missing table, so
     * in that case rawQuery throws to the caller.
     */
    public List<Job> getCompletedJob(String CURRENT_DATE, int SORT_TYPE, int SORT_ORDER) {

        List<Job> jobList = new ArrayList<>();
        // Select All Query
        String selectQuery;
        if (SORT_TYPE == 2) {
            if (SORT_ORDER == 0) {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (5) AND job_date= ? order by job_distance ASC";
            } else {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (5) AND job_date= ? order by job_distance DESC";
            }
        } else {
            if (SORT_ORDER == 0) {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (5) AND job_date= ? order by job_order ASC";
            } else {
                selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE job_state_id IN (5) AND job_date= ? order by job_order DESC";
            }
        }


        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(CURRENT_DATE)});
        Timber.d("get complete job query:" + selectQuery);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {


                    Job contact = new Job();
                    contact.setDispatchJobId(Integer.parseInt(cursor.getString(1)));
                    contact.setJobStateId(Integer.parseInt(cursor.getString(2)));
                    contact.setJobOrder(Integer.parseInt(cursor.getString(3)));
                    contact.setDescription(cursor.getString(4));
                    contact.setStartLocation(cursor.getString(5));
                    contact.setJobScheduledTime(cursor.getString(6));
                    contact.setJobDate(cursor.getString(7));
                    contact.setStartLat(Float.parseFloat(cursor.getString(8)));
                    contact.setStartLon(Float.parseFloat(cursor.getString(9)));
                    contact.setDistance(Float.parseFloat(cursor.getString(10)));
                    contact.setCustomerId(cursor.getString(11));
                    contact.setDispatchRouteId(Integer.parseInt(cursor.getString(12)));
                    contact.setNumAllowedActiveWorkers(Integer.parseInt(cursor.getString(13)));

                    RouteJob routeJob = new RouteJob();
                    routeJob.setDispatchRouteId(Integer.parseInt(cursor.getString(14)));
                    routeJob.setName(cursor.getString(15));
                    routeJob.setColor(cursor.getString(16));
                    routeJob.setLabel(cursor.getString(17));

                    contact.setRouteJob(routeJob);

                    //converting raw json back to JSONARRay from DB
                    JSONObject obj;
                    try {
                        obj = new JSONObject(cursor.getString(18));
                        String jsonstr1 = obj.getString("custom_fields");

                        Timber.d("121212 json string:" + jsonstr1);

                        JSONArray ar = new JSONArray(jsonstr1);
                        Timber.d("121212 json customFieldsJsonArray:" + ar);
                        List<JobCustomField> jobCustomFieldsList = new ArrayList<>();

                        if (ar.length() != 0) {
                            for (int i = 0; i < ar.length(); i++) {

                                JSONObject mJsonObject = ar.getJSONObject(i);
                                JobCustomField jobCustomField = new JobCustomField(mJsonObject);
                                jobCustomFieldsList.add(jobCustomField);
                            }
                        }
                        contact.setJobCustomFieldsList(jobCustomFieldsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Adding contact to list
                    Timber.d("compelted job:" + contact + "job list size:" + jobList.size());
                    jobList.add(contact);


                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        // return contact list
        return jobList;
    }

    // Getting All Jobs
    public List<Job> getAllJobs() {

        // Returns every row regardless of date or state, sorted by job_assigned_date in descending
        // order. That column is TEXT, so the order comes from a text comparison of the stored
        // scheduled-time strings.
        List<Job> jobList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " order by job_assigned_date DESC";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Job contact = new Job();
                    contact.setDispatchJobId(Integer.parseInt(cursor.getString(1)));
                    contact.setJobStateId(Integer.parseInt(cursor.getString(2)));
                    contact.setJobOrder(Integer.parseInt(cursor.getString(3)));
                    contact.setDescription(cursor.getString(4));
                    contact.setStartLocation(cursor.getString(5));
                    contact.setJobScheduledTime(cursor.getString(6));
                    contact.setJobDate(cursor.getString(7));
                    contact.setStartLat(Float.parseFloat(cursor.getString(8)));
                    contact.setStartLon(Float.parseFloat(cursor.getString(9)));
                    contact.setDistance(Float.parseFloat(cursor.getString(10)));
                    contact.setCustomerId(cursor.getString(11));
                    contact.setDispatchRouteId(Integer.parseInt(cursor.getString(12)));
                    contact.setNumAllowedActiveWorkers(Integer.parseInt(cursor.getString(13)));

                    RouteJob routeJob = new RouteJob();
                    routeJob.setDispatchRouteId(Integer.parseInt(cursor.getString(14)));
                    routeJob.setName(cursor.getString(15));
                    routeJob.setColor(cursor.getString(16));
                    routeJob.setLabel(cursor.getString(17));

                    contact.setRouteJob(routeJob);


                    //converting raw json back to JSONARRay from DB
                    JSONObject obj;
                    try {
                        obj = new JSONObject(cursor.getString(18));
                        String jsonstr1 = obj.getString("custom_fields");

                        Timber.d("121212 json string:" + jsonstr1);

                        JSONArray ar = new JSONArray(jsonstr1);
                        Timber.d("121212 json customFieldsJsonArray:" + ar);
                        List<JobCustomField> jobCustomFieldsList = new ArrayList<>();

                        if (ar.length() != 0) {
                            for (int i = 0; i < ar.length(); i++) {

                                JSONObject mJsonObject = ar.getJSONObject(i);
                                JobCustomField jobCustomField = new JobCustomField(mJsonObject);
                                jobCustomFieldsList.add(jobCustomField);
                            }
                        }
                        contact.setJobCustomFieldsList(jobCustomFieldsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Adding contact to list
                    jobList.add(contact);
                    Timber.d("job list size get all job:" + jobList.size());

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        // return contact list
        return jobList;
    }

    // Updating single Job
    public int updateJob(Job mJob) {
        // Rewrites every column except id and job_id in the rows whose job_id equals the job's
        // dispatch id, and returns how many rows changed. A result of 0 means no stored row
        // matched, and nothing is inserted. The route values are read the same way as in addJob,
        // so getRouteJob() must not be null.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_JOB_STATE_ID, mJob.getJobStateId());
        values.put(KEY_JOB_ORDER, mJob.getJobOrder());
        values.put(KEY_DESCRIPTION, mJob.getDesc());
        values.put(KEY_START_LOCATION, mJob.getStartLocation());
        values.put(KEY_ASSIGNED_DATE, mJob.getJobScheduledTime());
        values.put(KEY_JOB_DATE, mJob.getJobDate());
        values.put(KEY_START_LAT, (float) mJob.getStartLat());
        values.put(KEY_START_LON, (float) mJob.getStartLon());
        values.put(KEY_DISTANCE, (float) mJob.getDistance());
        values.put(KEY_CUSTOMER_ID, mJob.getCustomerId());
        values.put(KEY_ROUTE_ID, mJob.getDispatchRouteId());
        values.put(KEY_NUM_ALLOWED_ACTIVE_WORKERS, mJob.getNumAllowedActiveWorkers());

        values.put(KEY_ROUTE_JOB_DISPATCH_ROUTE_ID, mJob.getRouteJob().getDispatchRouteId());
        values.put(KEY_ROUTE_JOB_NAME, mJob.getRouteJob().getName());
        values.put(KEY_ROUTE_JOB_COLOR, mJob.getRouteJob().getColor());
        values.put(KEY_ROUTE_JOB_LABEL, mJob.getRouteJob().getLabel());

        Timber.d("update job custom fields:" + mJob.getJobCustomFieldsList());
        // Uses the same JSON form as addJob: the custom field list is wrapped under custom_fields,
        // and a null list throws before the update runs.
        JsonArray gsonArr = new GsonBuilder().create().toJsonTree(mJob.getJobCustomFieldsList()).getAsJsonArray();

        JSONObject obj = new JSONObject();
        try {
            obj.put("custom_fields", gsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = obj.toString();


        Timber.d("update job array list:" + jsonString);
        values.put(KEY_CUSTOM_FIELDS, jsonString);


        // updating row
        return db.update(TABLE_NAME, values, KEY_JOBID + " = ?", new String[]{String.valueOf(mJob.getDispatchJobId())});
    }

    // Updating the state of a single Job
    public int updateJobCompletion(String JOB_ID, int JOB_STATE_ID) {
        // Changes only job_state_id, leaves every other column as it was, and returns the number
        // of rows updated. JOB_ID must match the stored text exactly: "42" finds a job added with
        // dispatch id 42, but "042" matches nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Setting state 5 moves the job out of getOnGoingJob's results (states 1 and 3) and into
        // getCompletedJob's.
        values.put(KEY_JOB_STATE_ID, JOB_STATE_ID);


        // updating row
        return db.update(TABLE_NAME, values, KEY_JOBID + " = ?", new String[]{JOB_ID});
    }

    // Deleting an entry by job id
    public int deleteEntryByKEY_ID(String JOB_ID) {

        // The match is on the job_id column, not on the id primary key. Every row with that
        // dispatch id is deleted, and the count is returned; it is 0 when none matched.
        String whereClause = KEY_JOBID + " = ?";

        SQLiteDatabase myDataBase = this.getWritableDatabase();
        int rowDelete = myDataBase.delete(TABLE_NAME, whereClause, new String[]{String.valueOf(JOB_ID)});
        myDataBase.close();
        return rowDelete;
    }

    // delete all previous data
    public void deleteAllData() {
        // Dropping and recreating, unlike a DELETE, also rebuilds the schema from onCreate, so a
        // table that had other columns comes back in the current layout.
        SQLiteDatabase db = this.getWritableDatabase();
        // This drops the table and creates it again empty, so later inserts and queries keep
        // working.
        String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(DELETE_TABLE);
        onCreate(db);
        // Logs the database object itself, not a count of removed rows.
        Timber.d("delete all data rowdeleted:" + db);
        // close db connection
        db.close();
    }

    /**
     * Drops the table and creates a new one.
     *
     * @throws SQLException
     */
    public void reset() throws SQLException {
        // Has the same effect as deleteAllData, but the handle opened for onCreate is left open
        // after it returns, and an SQLException from the drop propagates to the caller.
        SQLiteDatabase db = getWritableDatabase();
        // IF EXISTS lets this run even when the table is already gone. The connection is closed
        // first and a fresh one opened for the create.
        db.execSQL("drop table if exists " + TABLE_NAME);
        db.close();
        onCreate(getWritableDatabase());
    }

    // Getting Jobs Count
    public int getRecordsCount() {
        // Counts by loading every row and taking the cursor's row count; for an empty table
        // moveToFirst is false and the count stays 0. Example: three stored jobs give 3. Unlike
        // the other methods, it asks for a readable handle.
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }



        // return count
        return count;

    }


}
