/*
 * Robolectric tests that drive the driver's and admin's job screen against a fleet server reseeded
 * before every test, then check what the screen, the server and the local job database end up
 * holding. Helpers turn the screen into plain strings: tab labels, list rows written as "# header"
 * or "description [action]", and calendar day cells that carry a bottom marker. The server's
 * recorded dispatch GETs are parsed into query maps. fetchAfter pairs a UI action with the first
 * request it caused, so each test can assert the filter, search or sort values the app sent. The
 * tests then assert dialog titles, started intents and persisted job states.
 */
package vallatra;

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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import vallatra.activity.CaptureSignatureActivity;
import vallatra.activity.JobMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.fragment.JobCompletedFragment;
import vallatra.fragment.JobFragment;
import vallatra.fragment.JobOngoingFragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTest {
    /**
     * Formats dates the way the app sends filterDate and filterDateEnd: two-digit day, two-digit
     * month and four-digit year, joined by dashes.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Rows expected on the ongoing tab for today's seed data: one group header followed by two
     * jobs, each with its action-button label.
     */
    private static final List<String> TODAY = asList("# City Route", "Parcel drop Orchard [Start]", "Collect returns City Hall [Done]");
    /**
     * Set by openAsDriver or launchAdmin; jobs() reads it, so one of them must run before any
     * screen helper.
     */
    private MainDrawerActivity main;

    /** Each test starts from the server's seed data. */
    @Before
    public void freshServer() throws Exception {
        // Starts the server by class name through the system class loader and calls its static
        // start with the seed file and keystore, so jobs started or completed by an earlier test
        // do not carry over.
        ClassLoader.getSystemClassLoader().loadClass("fleetserver.FleetServer").getMethod("start", String.class, String.class)
                .invoke(null, "stubs/server/data.json", "target/server/keystore.jks");
    }

    /**
     * Uses the default time zone, so it follows the TimeZone.setDefault change in the far-from-UTC
     * test.
     */
    private static LocalDate today() {
        return LocalDate.now();
    }

    private JobFragment jobs() {
        // Whatever fragment fills the content frame; a different fragment there makes this cast
        // throw ClassCastException.
        return (JobFragment) main.getSupportFragmentManager().findFragmentById(main.getContentFrame());
    }

    /** The driver's first screen is Job. */
    private void openAsDriver() {
        main = launchDriver();
        // The tab label only gains its "(count)" once the list has loaded, so waiting for "("
        // waits for the first fetch to finish.
        waitFor("job list", 20000, () -> jobs() != null && tab(0).contains("("));
    }

    private TextView tabView(int i) {
        // The tabs view holds a strip as its first child, with one TextView per tab: index 0 is
        // ongoing and 1 is completed.
        return (TextView) ((ViewGroup) ((ViewGroup) jobs().getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
    }

    private String tab(int i) {
        return text(tabView(i));
    }

    private View page(int tab) {
        // Picks the child fragment by type rather than position: tab 0 means JobOngoingFragment,
        // any other value means JobCompletedFragment.
        for (Fragment f : jobs().getChildFragmentManager().getFragments())
            if (tab == 0 ? f instanceof JobOngoingFragment : f instanceof JobCompletedFragment) return f.getView();
        // Null when that page is not attached yet; rowViews would then throw a
        // NullPointerException.
        return null;
    }

    /** "# header" and "description [action]" rows as shown, with their views. */
    private Map<String, View> rowViews(int tab) {
        // Insertion order keeps rows in on-screen order; two rows with the same label would
        // collapse into one key at the first one's position.
        Map<String, View> out = new LinkedHashMap<>();
        ExpandableListView list = page(tab).findViewById(R.id.jobList);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // A list with no adapter yet yields an empty map instead of failing.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            out.put("# " + a.getGroup(g), null);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // Builds each child view from the adapter with no recycled view to reuse, then
                // reads its description and action button.
                View row = a.getChildView(g, c, false, null, list), button = row.findViewById(R.id.actionButton);
                // The action label is appended only for a visible button, which is why completed
                // rows such as "Morning newspaper run" have no suffix.
                out.put(text(row.findViewById(R.id.jobDesc)) + (button.getVisibility() == View.VISIBLE ? " [" + ((TextView) button).getText() + "]" : ""), row);
            }
        }
        return out;
    }

    private List<String> rows(int tab) {
        return new ArrayList<>(rowViews(tab).keySet());
    }

    private View row(int tab, String desc) {
        // Prefix match on the row label, so "Parcel drop Orchard" finds "Parcel drop Orchard
        // [Start]"; get() throws NoSuchElementException when nothing matches.
        return rowViews(tab).entrySet().stream().filter(e -> e.getKey().startsWith(desc)).findFirst().get().getValue();
    }

    private List<Map<String, String>> jobRequests() {
        List<Map<String, String>> out = new ArrayList<>();
        try {
            for (String r : serverRequests()) {
                // Only dispatch GETs with a query string count; other requests are skipped and do
                // not shift the indexes fetchAfter relies on.
                if (!r.startsWith("GET ") || !r.contains("/dispatch/?")) continue;
                Map<String, String> q = new HashMap<>();
                // The key is the text before the first '=' and the value is the URL-decoded rest:
                // "jobStateId=1%2C3%2C5" gives "1,3,5", and "filterDateEnd=" gives "".
                for (String kv : r.substring(r.indexOf('?') + 1).split("&"))
                    q.put(kv.split("=", 2)[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
                out.add(q);
            }
        } catch (Exception e) {
            // Wraps checked exceptions so this helper can be called inside waitFor lambdas.
            throw new RuntimeException(e);
        }
        return out;
    }

    private Map<String, String> fetchAfter(Runnable action) {
        // Index of the first request the action causes: with 5 recorded before, entry 5 is
        // returned even if several arrive.
        int before = jobRequests().size();
        action.run();
        waitFor("job request", 15000, () -> jobRequests().size() > before);
        return jobRequests().get(before);
    }

    private List<TextView> calendar(Predicate<TextView> match) {
        List<TextView> out = new ArrayList<>();
        // Walks depth-first in pre-order from the calendar picker, so the first match is the first
        // one in layout order.
        Deque<View> todo = new ArrayDeque<>(Collections.singleton(jobs().getView().findViewById(R.id.robotoCalendarPicker)));
        while (!todo.isEmpty()) {
            View v = todo.pop();
            if (v instanceof TextView && match.test((TextView) v)) out.add((TextView) v);
            // Children are pushed last to first, so they are popped in their natural order.
            for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) todo.push(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    private List<String> markedDays() {
        // Index 3 of the compound drawables is the bottom one; a day cell carrying it counts as
        // marked.
        return calendar(t -> t.getCompoundDrawables()[3] != null).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    private void tapCalendar(String text) {
        // Clicks the first view whose text equals the argument, either a day number or an arrow
        // glyph.
        calendar(t -> text.equals(t.getText().toString())).get(0).performClick();
    }

    /**
     * Uses the current activity's toolbar, so the same helper works on the job map screen as well
     * as the main screen.
     */
    private void menu(int id) {
        ((Toolbar) current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private String dialogTitle() {
        // Reads the title of the most recently shown SweetAlert dialog.
        return text(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text));
    }

    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverJob(long id) throws Exception {
        // Scans the server's job list by DispatchJobId and returns null for an unknown id, which
        // makes serverJobState throw.
        for (Map<String, Object> j : (List<Map<String, Object>>) serverState("jobs"))
            if (((Number) j.get("DispatchJobId")).longValue() == id) return j;
        return null;
    }

    private long serverJobState(long id) throws Exception {
        return ((Number) serverJob(id).get("JobStateId")).longValue();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private JobMapActivity openJob(String desc) {
        row(0, desc).performClick();
        // Tapping a row is expected to start JobMapActivity within 5 seconds.
        return follow(JobMapActivity.class, 5000);
    }

    private GoogleMap map(JobMapActivity a) {
        // A one-element array lets the async callback hand the map out of the lambda; the test
        // then waits until it is filled.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("map", 5000, () -> map[0] != null);
        return map[0];
    }

    @Test
    public void jobScreenLoadsTheMonthAndListsTodaysOngoingJobs() throws Exception {
        openAsDriver();
        LocalDate today = today();
        // The month load is the request asking for states "1,3,5", and it spans from the first of
        // this month to the first of next month.
        var q = jobRequests().stream().filter(r -> "1,3,5".equals(r.get("jobStateId"))).findFirst().get();
        assertEquals("601", q.get("userId"));
        assertEquals(today.withDayOfMonth(1).format(DMY), q.get("filterDate"));
        assertEquals(today.withDayOfMonth(1).plusMonths(1).format(DMY), q.get("filterDateEnd"));
        // The seed has a job two days ahead; it is stored and marked only when that day is still
        // in this month, for example not on the 30th of a 30-day month.
        boolean laterThisMonth = today.plusDays(2).getMonth() == today.getMonth();
        assertEquals(laterThisMonth ? 4 : 3, new DatabaseHandlerJobs(main).getAllJobs().size());
        assertEquals(TODAY, rows(0));
        assertEquals("ON GOING (2)", tab(0));
        assertEquals("COMPLETED (1)", tab(1));
        List<String> marks = new ArrayList<>(asList(String.valueOf(today.getDayOfMonth())));
        if (laterThisMonth) marks.add(String.valueOf(today.plusDays(2).getDayOfMonth()));
        assertEquals(marks, markedDays());
    }

    @Test
    public void farFromUtcTheListIsTheLocalDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Before noon UTC this picks Etc/GMT+12, which is UTC−12, and otherwise Etc/GMT-12, which
        // is UTC+12; at 10:00 UTC the local clock reads 22:00 of the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
        try {
            // The server is reseeded after the zone change so its idea of "today" matches the
            // device's.
            freshServer(); // seeded in this zone
            openAsDriver();
            assertEquals(TODAY, rows(0));
            assertEquals("COMPLETED (1)", tab(1));
        } finally {
            // Restores the zone so later tests run in the usual one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void adminOpensJobFromTheDrawerAndSeesOwnJobs() throws Exception {
        main = launchAdmin();
        openDrawerItem("Job");
        waitFor("job list", 20000, () -> jobs() != null && tab(0).contains("("));
        assertEquals(asList("# Inspect depot", "Inspect depot [Start]"), rows(0));
        // The latest dispatch request carries the admin's own user id instead of the driver's 601.
        assertEquals("11", jobRequests().get(jobRequests().size() - 1).get("userId"));
    }

    @Test
    public void completedTabListsTodaysCompletedJobs() throws Exception {
        openAsDriver();
        // Opening the completed tab fetches state 5 for today only.
        var q = fetchAfter(() -> tabView(1).performClick());
        assertEquals("5", q.get("jobStateId"));
        assertEquals(today().format(DMY), q.get("filterDate"));
        waitFor("completed list", 10000, () -> !rows(1).isEmpty());
        assertEquals(asList("# Morning newspaper run", "Morning newspaper run"), rows(1));
        // The other day is kept inside this month so the calendar needs no arrow; on the last day
        // of a month yesterday is used instead.
        LocalDate today = today(), other = today.plusDays(1).getMonth() == today.getMonth() ? today.plusDays(1) : today.minusDays(1);
        menu(R.id.menu_calendar);
        assertEquals(other.format(DMY), fetchAfter(() -> tapCalendar(String.valueOf(other.getDayOfMonth()))).get("filterDate"));
        waitFor("day without completed jobs", 10000, () -> rows(1).isEmpty());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void pickedDayIsListedAndOnlyTodaysJobsStart() throws Exception {
        openAsDriver();
        LocalDate later = today().plusDays(2);
        menu(R.id.menu_calendar);
        if (later.getMonth() != today().getMonth()) {
            // The right-pointing angle glyph moves the calendar forward one month; the test waits
            // until that month's marks are drawn.
            tapCalendar("\u203A");
            waitFor("next month", 10000, () -> markedDays().contains(String.valueOf(later.getDayOfMonth())));
        }
        var q = fetchAfter(() -> tapCalendar(String.valueOf(later.getDayOfMonth())));
        assertEquals(later.format(DMY), q.get("filterDate"));
        // A picked day sends an empty end date, unlike the month loads, which send the first day
        // of the next month.
        assertEquals("", q.get("filterDateEnd"));
        waitFor("day list", 10000, () -> rows(0).contains("Marina Bay delivery [Start]"));
        assertEquals(asList("# Marina Bay delivery", "Marina Bay delivery [Start]"), rows(0));
        assertEquals("ON GOING (1)", tab(0));
        row(0, "Marina Bay delivery").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to start this job?", dialogTitle());
        confirmDialog();
        // A job that is not scheduled today is refused after confirmation, and the server keeps it
        // in state 1.
        assertEquals("This job is not scheduled for today!", dialogTitle());
        assertEquals(1, serverJobState(2004));
    }

    @Test
    public void monthArrowsFetchAndMarkThatMonth() throws Exception {
        openAsDriver();
        LocalDate first = today().withDayOfMonth(1);
        menu(R.id.menu_calendar);
        // One tap per step: forward to next month, back to this month, then back to the previous
        // one.
        int[] shift = {1, 0, -1}; // crosses a year in December and January
        for (int i = 0; i < 3; i++) {
            LocalDate shown = first.plusMonths(shift[i]);
            // The first step taps the forward arrow and the next two tap the back arrow.
            String arrow = i == 0 ? "\u203A" : "\u2039";
            var q = fetchAfter(() -> tapCalendar(arrow));
            assertEquals(shown.format(DMY), q.get("filterDate"));
            assertEquals(shown.plusMonths(1).format(DMY), q.get("filterDateEnd"));
            String title = shown.format(DateTimeFormatter.ofPattern("MMMM yyyy"));
            waitFor(title, 10000, () -> !calendar(t -> title.equals(text(t))).isEmpty());
            // Today's day number is marked only while the current month is shown.
            assertEquals(shift[i] == 0, markedDays().contains(String.valueOf(today().getDayOfMonth())));
            // Browsing months leaves the ongoing count and, below, today's rows unchanged.
            assertEquals("ON GOING (2)", tab(0));
        }
        assertEquals(TODAY, rows(0));
    }

    @Test
    public void searchListsTheMatchingJobs() throws Exception {
        openAsDriver();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).expandActionView();
        EditText search = main.findViewById(R.id.searchEditText);
        // Typing alone triggers a search request, and a query with no match empties the list and
        // shows a count of 0.
        assertEquals("zzz", fetchAfter(() -> search.setText("zzz")).get("query"));
        waitFor("no match", 10000, () -> tab(0).equals("ON GOING (0)"));
        assertEquals(asList(), rows(0));
        var q = fetchAfter(() -> search.setText("ORCHARD"));
        // Typed text reaches the server lowercased: "ORCHARD" is sent as "orchard".
        assertEquals("orchard", q.get("query"));
        waitFor("search result", 10000, () -> rows(0).size() == 2);
        assertEquals(asList("# City Route", "Parcel drop Orchard [Start]"), rows(0));
        // Submitted with the keyboard's search action, the query is sent as typed, without
        // lowercasing.
        assertEquals("City Hall", fetchAfter(() -> {
            search.setText("City Hall");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }).get("query"));
        waitFor("search result", 10000, () -> rows(0).contains("Collect returns City Hall [Done]"));
        assertEquals(asList("# City Route", "Collect returns City Hall [Done]"), rows(0));
    }

    @Test
    public void refreshFetchesTheSelectedDayAgain() throws Exception {
        openAsDriver();
        var q = fetchAfter(() -> menu(R.id.menu_refresh));
        assertEquals(today().format(DMY), q.get("filterDate"));
        assertEquals("", q.get("filterDateEnd"));
        waitFor("list again", 10000, () -> rows(0).size() == 3);
        assertEquals("ON GOING (2)", tab(0));
    }

    @Test
    public void sortDialogStoresTheOrderAndFetchesInIt() throws Exception {
        openAsDriver();
        menu(R.id.menu_sort);
        var sort = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) sort.findViewById(R.id.sort_spinner)).setSelection(1);
        ((RadioButton) sort.findViewById(R.id.radioDesc)).setChecked(true);
        var q = fetchAfter(() -> sort.findViewById(R.id.sort).performClick());
        // Spinner position 1 is stored and sent as column 4, and the descending button as order 1.
        assertEquals(4, prefs().getInt("sort_column", -1));
        assertEquals(1, prefs().getInt("sort_order", -1));
        assertEquals("4", q.get("sortCol"));
        assertEquals("1", q.get("sOrder"));
        waitFor("sorted list", 10000, () -> rows(0).size() == 3);
    }

    @Test
    public void rowActionsStartAndFinishTodaysJobs() throws Exception {
        openAsDriver();
        row(0, "Parcel drop Orchard").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to start this job?", dialogTitle());
        confirmDialog();
        waitFor("started", 10000, () -> rows(0).contains("Parcel drop Orchard [Done]"));
        // Starting a job moves it to state 3 and its button to "Done"; completing one moves it to
        // state 5 and off the ongoing tab.
        assertEquals(3, serverJobState(2001));
        row(0, "Collect returns City Hall").findViewById(R.id.actionButton).performClick();
        assertEquals("Are you sure to complete this job?", dialogTitle());
        confirmDialog();
        waitFor("completed", 10000, () -> tab(1).equals("COMPLETED (2)"));
        assertEquals(5, serverJobState(2002));
        waitFor("ongoing list", 10000, () -> rows(0).size() == 2);
        assertEquals(asList("# City Route", "Parcel drop Orchard [Done]"), rows(0));
        assertEquals("ON GOING (1)", tab(0));
    }

    @Test
    public void tappedJobOpensItsMapAndAdvances() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Parcel drop Orchard");
        assertEquals("Parcel drop Orchard", text(map.findViewById(R.id.nameText)));
        assertEquals("Orchard Road, Singapore", text(map.findViewById(R.id.addressText)));
        assertEquals("D-77", text(map.findViewById(R.id.customerId)));
        ViewGroup field = (ViewGroup) ((ViewGroup) map.findViewById(R.id.customFieldLayout)).getChildAt(0);
        // The custom field's label and value sit in two TextViews, joined here for one comparison.
        assertEquals("Parcels : 3", text((TextView) field.getChildAt(0)) + text((TextView) field.getChildAt(1)));
        List<Marker> markers = map(map).getMarkers();
        assertEquals(1, markers.size());
        // the store keeps FLOATs, read back here with 6 digits
        assertEquals(1.3048, markers.get(0).getPosition().latitude, 1e-3);
        assertEquals(103.8318, markers.get(0).getPosition().longitude, 1e-3);
        // For a job that has not started, the reached, executed and failed buttons stay hidden.
        for (int idle : new int[]{R.id.reachedButton, R.id.executedButton, R.id.failedButton})
            assertFalse(map.findViewById(idle).isShown());
        TextView action = map.findViewById(R.id.jobActionButton);
        assertEquals("Start", action.getText().toString());
        action.performClick();
        // Tapping Start closes the map screen once the job has started.
        waitFor("job map closes", 10000, map::isFinishing);
        assertEquals(3, serverJobState(2001));
        // The local database must also hold state 3 for job 2001; other jobs in it are not
        // checked.
        for (Job j : new DatabaseHandlerJobs(main).getAllJobs())
            if (j.getDispatchJobId() == 2001) assertEquals(3, j.getJobStateId());
    }

    @Test
    public void jobMapNavigatesToTheJob() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Collect returns City Hall");
        GoogleMap googleMap = map(map);
        // Clicking the marker and then its info window brings up the navigate dialog.
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        googleMap.performInfoWindowClick();
        assertEquals(" Navigate to Collect returns City Hall ?", dialogTitle());
        confirmDialog();
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The pattern allows extra digits because the coordinates come back from float storage.
        assertTrue(view.getDataString().matches("http://maps\\.google\\.com/maps\\?q=1\\.29\\d*,103\\.85\\d*"));
        menu(R.id.menu_navigate);
        confirmDialog();
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().matches("google\\.navigation:q=1\\.29\\d*,103\\.85\\d*"));
    }

    @Test
    public void printItemSavesTheCustomersSignature() throws Exception {
        openAsDriver();
        JobMapActivity map = openJob("Parcel drop Orchard");
        map(map);
        menu(R.id.menu_print);
        CaptureSignatureActivity sign = follow(CaptureSignatureActivity.class, 5000);
        assertEquals("Job: Parcel drop Orchard", text(sign.findViewById(R.id.signatureJobText)));
        View pad = ((ViewGroup) sign.findViewById(R.id.signaturePadLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * a, a, 10 + 30 * a, 10 + 20 * a, 0));
        sign.findViewById(R.id.signatureSaveButton).performClick();
        assertTrue(sign.isFinishing());
        // The signature file is named after the job id, 2001.
        assertTrue(new File(sign.getFilesDir(), "signature_2001.png").length() > 0);
    }

    @Test
    public void pushedJobShowsItsDayWithTheJobMarkedNew() throws Exception {
        openAsDriver();
        String[] kv = {"pushType", "1", "jobId", "2004", "location", "Marina Bay, Singapore", "jobStateId", "1", "lat", "1.2834",
                "lng", "103.8607", "timestamp", (String) serverJob(2004).get("JobScheduledTime"), "description", "Marina Bay delivery"};
        HashMap<String, String> data = new HashMap<>();
        // Folds the flat key, value, key, value array into the push payload map.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // An ordered broadcast limited to this app's package delivers the push.
        context.sendOrderedBroadcast(new Intent("com.vallatra.GOT_PUSH").setPackage(context.getPackageName()).putExtra("data", data), null);
        waitFor("push dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && dialogTitle().equals("New Job"));
        assertEquals("Marina Bay delivery at Marina Bay, Singapore.Refresh job list?", text(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text)));
        // Confirming the dialog fetches the pushed job's day, which is two days ahead.
        assertEquals(today().plusDays(2).format(DMY), fetchAfter(this::confirmDialog).get("filterDate"));
        waitFor("pushed job's day", 10000, () -> rows(0).contains("Marina Bay delivery [Start]"));
        // A pushed job's row shows the "new" icon.
        assertEquals(View.VISIBLE, row(0, "Marina Bay delivery").findViewById(R.id.newIconImage).getVisibility());
    }
}
