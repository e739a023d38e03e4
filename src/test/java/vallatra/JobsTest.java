package vallatra;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vallatra.activity.CaptureSignatureActivity;
import vallatra.activity.JobMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.fragment.JobCompletedFragment;
import vallatra.fragment.JobFragment;
import vallatra.fragment.JobOngoingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTest {
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private MainDrawerActivity main;

    /** Each test starts from the server's seed data (state changes of one test stay in it). */
    @Before
    public void freshServer() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("fleetserver.FleetServer").getMethod("start", String.class, String.class)
                .invoke(null, "stubs/server/data.json", "target/server/keystore.jks");
    }

    // ---- helpers ----

    private JobFragment jobs() {
        return (JobFragment) main.getSupportFragmentManager().findFragmentById(main.getContentFrame());
    }

    /** The driver starts the app; the Job screen is the driver's first screen and loads the month. */
    private void openAsDriver() {
        prefs().edit().putInt("user_id", 601).commit(); // as the sign-in leaves it (LoginActivity:510)
        main = launchDriver();
        waitFor("job list", 20000, () -> jobs() != null && tab(0).contains("("));
    }

    private String tab(int i) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) jobs().getView().findViewById(R.id.tabs)).getChildAt(0);
        return ((TextView) strip.getChildAt(i)).getText().toString();
    }

    private View page(int tab) {
        for (Fragment f : jobs().getChildFragmentManager().getFragments())
            if (tab == 0 ? f instanceof JobOngoingFragment : f instanceof JobCompletedFragment) return f.getView();
        throw new AssertionError("no tab " + tab);
    }

    private ExpandableListView list(int tab) {
        return page(tab).findViewById(R.id.jobList);
    }

    /** What the tab's list shows: "# header" rows and "description [action]" rows. */
    private List<String> rows(int tab) {
        List<String> out = new ArrayList<>();
        ExpandableListView list = list(tab);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            out.add("# " + a.getGroup(g));
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                View button = row.findViewById(R.id.actionButton);
                out.add(((TextView) row.findViewById(R.id.jobDesc)).getText()
                        + (button.getVisibility() == View.VISIBLE ? " [" + ((TextView) button).getText() + "]" : ""));
            }
        }
        return out;
    }

    private View row(int tab, String desc) {
        ExpandableListView list = list(tab);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                if (desc.equals(((TextView) row.findViewById(R.id.jobDesc)).getText().toString())) return row;
            }
        throw new AssertionError("no row " + desc + " in " + rows(tab));
    }

    private List<Map<String, String>> jobRequests() throws Exception {
        List<Map<String, String>> out = new ArrayList<>();
        for (String r : serverRequests()) {
            if (!r.startsWith("GET ") || !r.contains("/dispatch/?")) continue;
            Map<String, String> q = new HashMap<>();
            for (String kv : r.substring(r.indexOf('?') + 1).split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            out.add(q);
        }
        return out;
    }

    private Map<String, String> nextJobRequest(int before) throws Exception {
        waitFor("job request", 15000, () -> { try { return jobRequests().size() > before; } catch (Exception e) { return false; } });
        return jobRequests().get(before);
    }

    private List<String> markedDays() {
        List<String> out = new ArrayList<>();
        collectMarks(jobs().getView().findViewById(R.id.robotoCalendarPicker), out);
        return out;
    }

    private void collectMarks(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getCompoundDrawables()[3] != null) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectMarks(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView calendarText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = calendarText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private void tapCalendar(String text) {
        calendarText(jobs().getView().findViewById(R.id.robotoCalendarPicker), text).performClick();
    }

    private void menu(int id) {
        ((Toolbar) current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @SuppressWarnings("unchecked")
    private long serverJobState(long id) throws Exception {
        for (Map<String, Object> j : (List<Map<String, Object>>) serverState("jobs"))
            if (((Number) j.get("DispatchJobId")).longValue() == id) return ((Number) j.get("JobStateId")).longValue();
        throw new AssertionError("no job " + id);
    }

    private JobMapActivity openJob(String desc) {
        row(0, desc).performClick();
        return follow(JobMapActivity.class, 5000);
    }

    private GoogleMap map(JobMapActivity a) throws Exception {
        Field f = JobMapActivity.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        waitFor("map", 5000, () -> { try { return f.get(a) != null; } catch (Exception e) { return false; } });
        return (GoogleMap) f.get(a);
    }

    // ---- jobs ----

    @Test
    public void jobScreenLoadsTheMonthAndListsTodaysOngoingJobsByRoute() throws Exception {
        openAsDriver();
        LocalDate today = LocalDate.now();
        Map<String, String> q = jobRequests().stream().filter(r -> "1,3,5".equals(r.get("jobStateId"))).findFirst().get();
        assertEquals("601", q.get("userId"));
        assertEquals(today.withDayOfMonth(1).format(DMY), q.get("filterDate"));
        assertEquals(today.withDayOfMonth(1).plusMonths(1).format(DMY), q.get("filterDateEnd"));
        List<Job> stored = new DatabaseHandlerJobs(main).getAllJobs();
        boolean laterThisMonth = today.plusDays(2).getMonth() == today.getMonth();
        assertEquals(laterThisMonth ? 4 : 3, stored.size());
        assertEquals("Job", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("# City Route", "Parcel drop Orchard [Start]", "Collect returns City Hall [Done]"), rows(0));
        assertEquals("ON GOING (2)", tab(0));
        assertEquals("COMPLETED (1)", tab(1));
        List<String> marks = new ArrayList<>(Arrays.asList(String.valueOf(today.getDayOfMonth())));
        if (laterThisMonth) marks.add(String.valueOf(today.plusDays(2).getDayOfMonth()));
        assertEquals(marks, markedDays());
    }

    @Test
    public void adminOpensJobFromTheDrawerAndSeesOwnJobs() throws Exception {
        prefs().edit().putInt("user_id", 11).commit();
        main = launchAdmin();
        openDrawerItem("Job");
        waitFor("job list", 20000, () -> jobs() != null && tab(0).contains("("));
        assertEquals(Arrays.asList("# Inspect depot", "Inspect depot [Start]"), rows(0));
        assertEquals("11", jobRequests().get(jobRequests().size() - 1).get("userId"));
    }

    @Test
    public void completedTabListsTodaysCompletedJobs() throws Exception {
        openAsDriver();
        int before = jobRequests().size();
        ((ViewGroup) ((ViewGroup) jobs().getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        Map<String, String> q = nextJobRequest(before);
        assertEquals("5", q.get("jobStateId"));
        assertEquals(LocalDate.now().format(DMY), q.get("filterDate"));
        waitFor("completed list", 10000, () -> !rows(1).isEmpty());
        assertEquals(Arrays.asList("# Morning newspaper run", "Morning newspaper run"), rows(1));
        LocalDate today = LocalDate.now(), other = today.plusDays(1).getMonth() == today.getMonth() ? today.plusDays(1) : today.minusDays(1);
        menu(R.id.menu_calendar);
        before = jobRequests().size();
        tapCalendar(String.valueOf(other.getDayOfMonth()));
        assertEquals(other.format(DMY), nextJobRequest(before).get("filterDate"));
        waitFor("day without completed jobs", 10000, () -> rows(1).isEmpty());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void pickedDayIsFetchedAndListedAndOnlyTodaysJobsCanStart() throws Exception {
        openAsDriver();
        LocalDate later = LocalDate.now().plusDays(2);
        if (later.getMonth() != LocalDate.now().getMonth()) {
            int before = jobRequests().size();
            menu(R.id.menu_calendar);
            calendarText(jobs().getView(), "\u203A").performClick();
            nextJobRequest(before);
            waitFor("next month", 10000, () -> markedDays().contains(String.valueOf(later.getDayOfMonth())));
        } else {
            menu(R.id.menu_calendar);
        }
        int before = jobRequests().size();
        tapCalendar(String.valueOf(later.getDayOfMonth()));
        Map<String, String> q = nextJobRequest(before);
        assertEquals(later.format(DMY), q.get("filterDate"));
        assertEquals("", q.get("filterDateEnd"));
        waitFor("day list", 10000, () -> rows(0).contains("Marina Bay delivery [Start]"));
        assertEquals(Arrays.asList("# Marina Bay delivery", "Marina Bay delivery [Start]"), rows(0));
        assertEquals("ON GOING (1)", tab(0));
        row(0, "Marina Bay delivery").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to start this job?", dialogTitle());
        confirmDialog();
        assertEquals("This job is not scheduled for today!", dialogTitle());
        assertEquals(1, serverJobState(2004));
    }

    @Test
    public void monthArrowsFetchAndMarkThatMonth() throws Exception {
        openAsDriver();
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        menu(R.id.menu_calendar);
        int before = jobRequests().size();
        calendarText(jobs().getView(), "\u2039").performClick();
        Map<String, String> q = nextJobRequest(before);
        assertEquals(first.minusMonths(1).format(DMY), q.get("filterDate"));
        assertEquals(first.format(DMY), q.get("filterDateEnd"));
        assertEquals("1,3,5", q.get("jobStateId"));
        waitFor("last month without jobs", 10000, () -> markedDays().isEmpty());
        before = jobRequests().size();
        calendarText(jobs().getView(), "\u203A").performClick();
        q = nextJobRequest(before);
        assertEquals(first.format(DMY), q.get("filterDate"));
        waitFor("marks of this month", 10000, () -> markedDays().contains(String.valueOf(LocalDate.now().getDayOfMonth())));
        assertEquals(Arrays.asList("# City Route", "Parcel drop Orchard [Start]", "Collect returns City Hall [Done]"), rows(0));
    }

    @Test
    public void searchListsTheMatchingJobs() throws Exception {
        openAsDriver();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).expandActionView();
        EditText search = main.findViewById(R.id.searchEditText);
        int before = jobRequests().size();
        search.setText("zzz");
        assertEquals("zzz", nextJobRequest(before).get("query"));
        waitFor("no match", 10000, () -> tab(0).equals("ON GOING (0)"));
        assertEquals(Arrays.asList(), rows(0));
        before = jobRequests().size();
        search.setText("ORCHARD");
        Map<String, String> q = nextJobRequest(before);
        assertEquals("orchard", q.get("query"));
        waitFor("search result", 10000, () -> rows(0).size() == 2);
        assertEquals(Arrays.asList("# City Route", "Parcel drop Orchard [Start]"), rows(0));
        before = jobRequests().size();
        search.setText("City Hall");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("City Hall", nextJobRequest(before).get("query"));
        waitFor("search result", 10000, () -> rows(0).contains("Collect returns City Hall [Done]"));
        assertEquals(Arrays.asList("# City Route", "Collect returns City Hall [Done]"), rows(0));
    }

    @Test
    public void refreshFetchesTheSelectedDayAgain() throws Exception {
        openAsDriver();
        int before = jobRequests().size();
        menu(R.id.menu_refresh);
        Map<String, String> q = nextJobRequest(before);
        assertEquals(LocalDate.now().format(DMY), q.get("filterDate"));
        assertEquals("", q.get("filterDateEnd"));
        assertEquals("0", q.get("offset"));
        waitFor("list again", 10000, () -> rows(0).size() == 3);
        assertEquals("ON GOING (2)", tab(0));
    }

    @Test
    public void sortDialogStoresTheOrderAndFetchesInIt() throws Exception {
        openAsDriver();
        menu(R.id.menu_sort);
        Dialog sort = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) sort.findViewById(R.id.sort_spinner)).setSelection(1);
        ((RadioButton) sort.findViewById(R.id.radioDesc)).setChecked(true);
        int before = jobRequests().size();
        sort.findViewById(R.id.sort).performClick();
        assertFalse(sort.isShowing());
        assertEquals(4, prefs().getInt("sort_column", -1));
        assertEquals(1, prefs().getInt("sort_order", -1));
        Map<String, String> q = nextJobRequest(before);
        assertEquals("4", q.get("sortCol"));
        assertEquals("1", q.get("sOrder"));
        waitFor("sorted list", 10000, () -> rows(0).size() == 3);
        assertEquals(Arrays.asList("# City Route", "Parcel drop Orchard [Start]", "Collect returns City Hall [Done]"), rows(0));
    }

    @Test
    public void rowActionsStartAndFinishTodaysJobs() throws Exception {
        openAsDriver();
        row(0, "Parcel drop Orchard").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to start this job?", dialogTitle());
        confirmDialog();
        waitFor("started", 10000, () -> rows(0).contains("Parcel drop Orchard [Done]"));
        assertEquals(3, serverJobState(2001));
        row(0, "Collect returns City Hall").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to complete this job?", dialogTitle());
        confirmDialog();
        waitFor("completed", 10000, () -> tab(1).equals("COMPLETED (2)"));
        assertEquals(5, serverJobState(2002));
        waitFor("ongoing list", 10000, () -> rows(0).size() == 2);
        assertEquals(Arrays.asList("# City Route", "Parcel drop Orchard [Done]"), rows(0));
        assertEquals("ON GOING (1)", tab(0));
    }

    @Test
    public void tappedJobOpensItsMapWithDetailsAndAdvances() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Parcel drop Orchard");
        assertEquals("Parcel drop Orchard", ((TextView) map.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Orchard Road, Singapore", ((TextView) map.findViewById(R.id.addressText)).getText().toString());
        assertEquals("D-77", ((TextView) map.findViewById(R.id.customerId)).getText().toString());
        ViewGroup field = (ViewGroup) ((ViewGroup) map.findViewById(R.id.customFieldLayout)).getChildAt(0);
        assertEquals("Parcels : 3", ((TextView) field.getChildAt(0)).getText() + "" + ((TextView) field.getChildAt(1)).getText());
        List<Marker> markers = map(map).getMarkers();
        assertEquals(1, markers.size());
        // the store keeps coordinates as FLOAT; this host's SQLite reads them back with 6 digits
        assertEquals(1.3048, markers.get(0).getPosition().latitude, 1e-3);
        assertEquals(103.8318, markers.get(0).getPosition().longitude, 1e-3);
        TextView action = map.findViewById(R.id.jobActionButton);
        assertEquals("Start", action.getText().toString());
        action.performClick();
        waitFor("job map closes", 10000, map::isFinishing);
        assertEquals(3, serverJobState(2001));
        for (Job j : new DatabaseHandlerJobs(main).getAllJobs())
            if (j.getDispatchJobId() == 2001) assertEquals(3, j.getJobStateId());
    }

    @Test
    public void navigateFromTheJobMapStartsNavigationToTheJob() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Collect returns City Hall");
        GoogleMap googleMap = map(map);
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        googleMap.performInfoWindowClick();
        assertEquals(" Navigate to Collect returns City Hall ?", dialogTitle());
        confirmDialog();
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith("http://maps.google.com/maps?q=1.29"));
        menu(R.id.menu_navigate);
        confirmDialog();
        view = shadowOf(map).getNextStartedActivity();
        String[] q = view.getDataString().replace("google.navigation:q=", "").split(",");
        assertEquals(1.293, Double.parseDouble(q[0]), 1e-3);
        assertEquals(103.852, Double.parseDouble(q[1]), 1e-3);
    }

    @Test
    public void printItemCapturesAndSavesTheCustomersSignature() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Parcel drop Orchard");
        map(map);
        menu(R.id.menu_print);
        CaptureSignatureActivity sign = follow(CaptureSignatureActivity.class, 5000);
        assertEquals("Job: Parcel drop Orchard", ((TextView) sign.findViewById(R.id.signatureJobText)).getText().toString());
        View pad = ((ViewGroup) sign.findViewById(R.id.signaturePadLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 30, 0));
        sign.findViewById(R.id.signatureSaveButton).performClick();
        assertTrue(sign.isFinishing());
        File file = new File(sign.getFilesDir(), "signature_2001.png");
        assertTrue(file.length() > 0);
    }

    @Test
    public void pushedJobOffersRefreshAndShowsItsDayWithTheJobMarkedNew() throws Exception {
        openAsDriver();
        @SuppressWarnings("unchecked")
        Map<String, Object> pushed = ((List<Map<String, Object>>) serverState("jobs")).stream()
                .filter(j -> ((Number) j.get("DispatchJobId")).intValue() == 2004).findFirst().get();
        HashMap<String, String> data = new HashMap<>();
        data.put("pushType", "1");
        data.put("jobId", "2004");
        data.put("location", "Marina Bay, Singapore");
        data.put("jobStateId", "1");
        data.put("lat", "1.2834");
        data.put("lng", "103.8607");
        data.put("timestamp", (String) pushed.get("JobScheduledTime"));
        data.put("description", "Marina Bay delivery");
        data.put("title", "New Job");
        data.put("alert", "Marina Bay delivery");
        int before = jobRequests().size();
        context.sendOrderedBroadcast(new Intent("com.vallatra.GOT_PUSH").setPackage(context.getPackageName()).putExtra("data", data), null);
        waitFor("push dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && dialogTitle().equals("New Job"));
        confirmDialog();
        Map<String, String> q = nextJobRequest(before);
        assertEquals(LocalDate.now().plusDays(2).format(DMY), q.get("filterDate"));
        waitFor("pushed job's day", 10000, () -> rows(0).contains("Marina Bay delivery [Start]"));
        assertEquals(View.VISIBLE, row(0, "Marina Bay delivery").findViewById(R.id.newIconImage).getVisibility());
    }
}
