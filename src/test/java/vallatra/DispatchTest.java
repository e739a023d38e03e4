/*
 * Drives the admin's Dispatch Job screen end to end against the seeded test server. Each test
 * signs in, opens the drawer item and waits for the first load. It then reads the On going and
 * Completed tabs by rebuilding every child row from the list adapters. Rows are flattened to
 * "description | location | worker | status" strings and sorted, so a whole tab compares as one
 * string whatever its grouping. The calendar, tab strip and toolbar menu are reached by child
 * position and id, and results are checked both on screen and in the server's recorded requests
 * and job state.
 */
package vallatra;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import vallatra.activity.JobDispatchMapActivity;
import vallatra.activity.JobMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.fragment.JobCompletedFragment;
import vallatra.fragment.JobDispatchFragment;
import vallatra.fragment.JobOngoingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DispatchTest extends AppTest {

    /**
     * Expected rows for today's seed jobs, in the row() format; status texts, including Plannning,
     * are compared exactly as the list shows them.
     */
    private static final String DELIVER = "Deliver pallets to Jurong Port | Jurong Port, Singapore | Dispatch to:SGX 1234A | New";
    private static final String PICKUP = "Container pickup | Pasir Panjang Terminal, Singapore | Dispatch to:SGY 5678B | In Progress";
    private static final String INSPECT = "Inspect depot | Raffles Place, Singapore | Dispatch to:admin | New";
    private static final String RETURN = "Return empty pallets | Shenton Way, Singapore | Dispatch to:SGX 1234A | New";
    private static final String PLANNED = "Checkpoint documents | Woodlands Checkpoint, Singapore | Dispatch to:SHA 3456D | Plannning";
    /**
     * Sorted the same way rows() sorts, then turned into the list's toString form, for example
     * "[Checkpoint documents | ..., Container pickup | ..., ...]", since "Ch" sorts before "Co".
     */
    private static final String TODAY_ONGOING = sorted(PICKUP, DELIVER, INSPECT, RETURN, PLANNED).toString();

    /**
     * The signed-in activity, set by openDispatch; dispatch(), menu() and every helper built on
     * them reach the screen through it, so openDispatch must run first in each test.
     */
    private MainDrawerActivity main;

    /** Each test starts from the server's seed data. */
    @Before
    public void freshServer() throws Exception {
        startServer();
    }

    /** Signed in as the admin, drawer Dispatch Job, first load shown. */
    private JobDispatchFragment openDispatch() throws Exception {
        main = launchAdmin();
        openDrawerItem("Dispatch Job");
        // rows stays empty until the dispatch fragment, its On going tab view and that list's
        // adapter all exist and hold a child, so this waits out both the layout and the first
        // fetch.
        waitFor("dispatch list", 15000, () -> !rows(JobOngoingFragment.class).isEmpty());
        return dispatch();
    }

    private JobDispatchFragment dispatch() {
        // Scans the activity's top-level fragments and returns the first JobDispatchFragment, or
        // null before one is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof JobDispatchFragment) return (JobDispatchFragment) f;
        return null;
    }

    private ExpandableListView listOf(Class<? extends Fragment> tab) {
        JobDispatchFragment d = dispatch();
        if (d == null) return null;
        // The tabs live in the dispatch fragment's child fragment manager; a tab whose view is not
        // created yet is skipped so findViewById is never called on null.
        for (Fragment f : d.getChildFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getView() != null) return (ExpandableListView) f.getView().findViewById(R.id.jobList);
        return null;
    }

    /** The tab's rows as the user reads them, "description | location | worker | status", sorted. */
    private List<String> rows(Class<? extends Fragment> tab) {
        List<String> out = new ArrayList<>();
        ExpandableListView list = listOf(tab);
        ExpandableListAdapter a = list == null ? null : list.getExpandableListAdapter();
        if (a == null) return out;
        // Builds each child view fresh from the adapter instead of reading on-screen rows, so rows
        // in collapsed or scrolled-off groups count too; group header views are not included.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                out.add(row(a.getChildView(g, c, false, null, list)));
        // Sorting makes the result independent of group order and of the order within a group.
        Collections.sort(out);
        return out;
    }

    private static String row(View v) {
        // The argument is a View, so the id-lookup overload of text is chosen; the four ids are
        // joined in the same order as the expected constants.
        return text(v, R.id.jobDesc) + " | " + text(v, R.id.jobLocation) + " | " + text(v, R.id.jobWorker) + " | " + text(v, R.id.jobStatusText);
    }

    private static List<String> sorted(String... rows) {
        List<String> l = new ArrayList<>(Arrays.asList(rows));
        Collections.sort(l);
        return l;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Compares the toString form, so an expected value is either "[]" or a sorted list's toString,
     * as produced by sorted(...).toString().
     */
    private void waitRows(Class<? extends Fragment> tab, String expected) {
        waitFor(tab.getSimpleName() + " " + expected, 15000, () -> rows(tab).toString().equals(expected));
    }

    private void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private ViewGroup tabs() {
        // The first child of the tabs view holds one TextView per tab, read by index: On going at
        // 0, Completed at 1.
        return (ViewGroup) ((ViewGroup) dispatch().getView().findViewById(R.id.tabs)).getChildAt(0);
    }

    /**
     * Five matches the five rows of TODAY_ONGOING; the single completed job is the airport cargo
     * run.
     */
    private static final String TODAY_COUNTS = "ON GOING (5) / COMPLETED (1)";

    private String counts() {
        // tabs() has static type ViewGroup, so Java picks the child-index overload of text here,
        // not the id overload.
        return text(tabs(), 0) + " / " + text(tabs(), 1);
    }

    private ViewGroup calendar() {
        return (ViewGroup) dispatch().getView().findViewById(R.id.robotoCalendarPicker);
    }

    /**
     * Full month name and four-digit year in the default locale, matched against the calendar
     * header's middle text.
     */
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("MMMM yyyy");

    /** Moves the calendar with its arrows to the day's month and taps the day. */
    private void tapDay(Calendar day) {
        // Child 0 of the calendar is the header: previous arrow at 0, month title at 1, next arrow
        // at 2.
        ViewGroup header = (ViewGroup) calendar().getChildAt(0);
        String title = MONTH.format(day.getTime());
        if (!text(header, 1).equals(title)) {
            // One arrow tap is made, toward the future or the past; for example, when tomorrow
            // falls in the next month the title differs and tomorrow is after now, so child 2 is
            // tapped.
            boolean later = day.after(Calendar.getInstance());
            header.getChildAt(later ? 2 : 0).performClick();
            waitFor("month " + title, 15000, () -> text(header, 1).equals(title));
        }
        cell(day).performClick();
    }

    /** The calendar's cell of that day of the shown month. */
    private TextView cell(Calendar day) {
        // Calendar children from index 2 on are read as week rows; the first cell in row order
        // whose text equals the day number, such as "9" for the 9th, is returned, or null when
        // none matches.
        for (int r = 2; r < calendar().getChildCount(); r++) {
            ViewGroup line = (ViewGroup) calendar().getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++)
                if (text(line, c).equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) return (TextView) line.getChildAt(c);
        }
        return null;
    }

    /** A day with jobs carries a mark under its number. */
    private boolean marked(Calendar day) {
        // Index 3 of getCompoundDrawables is the bottom drawable (order left, top, right, bottom),
        // where the mark sits.
        return cell(day).getCompoundDrawables()[3] != null;
    }

    /**
     * Child-index overload used for the tab strip, calendar header and week rows; Java selects it
     * whenever the first argument's static type is ViewGroup.
     */
    private static String text(ViewGroup parent, int child) {
        return ((TextView) parent.getChildAt(child)).getText().toString();
    }

    private void confirmSweetAlert(String title) {
        // Reads the most recently shown dialog, asserts its SweetAlert title and taps its confirm
        // button, so that dialog must already be showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverJob(String field, Object value) throws Exception {
        // Returns the first server job whose field equals value, or null; value must have the
        // stored type, for example the Long 1004L, since a Long never equals an Integer.
        for (Map<String, Object> j : (List<Map<String, Object>>) serverState("jobs"))
            if (value.equals(j.get(field))) return j;
        return null;
    }

    @Test
    public void openShowsTodaysJobsOfAllWorkersInTwoTabs() throws Exception {
        openDispatch();
        assertEquals(TODAY_ONGOING, rows(JobOngoingFragment.class).toString());
        waitRows(JobCompletedFragment.class, "[]");
        assertEquals("ON GOING (5)", text(tabs(), 0));
        assertEquals("COMPLETED (1)", text(tabs(), 1));
        assertTrue("today marked", marked(Calendar.getInstance()));
        // Checks the first load's exact query string among the recorded requests, including its
        // userId and jobStateId values.
        assertTrue(serverRequests().stream().anyMatch(r -> r.contains("/dispatch/?appId=100&userId=-1&jobStateId=1,3,9,5")));
    }

    @Test
    public void tabsCalendarRefreshAndSearchCoverAllWorkers() throws Exception {
        openDispatch();
        // Tapping Completed, then On going, makes each tab fetch again; after each answer the
        // counts must be unchanged.
        for (int tab : new int[] {1, 0}) {
            tabs().getChildAt(tab).performClick();
            settle(); // the tab's own fetch has answered
            assertEquals(TODAY_COUNTS, counts());
        }
        waitRows(JobCompletedFragment.class, "[Airport cargo run | Changi Airport, Singapore | Dispatch to:SGZ 9012C | Completed]");
        waitRows(JobOngoingFragment.class, TODAY_ONGOING);

        // Tomorrow holds one seed job; tapping back to today must restore the full list.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tapDay(tomorrow);
        waitRows(JobOngoingFragment.class, "[Tomorrow: Tuas delivery | Tuas Checkpoint, Singapore | Dispatch to:SGY 5678B | New]");
        tapDay(Calendar.getInstance());
        waitRows(JobOngoingFragment.class, TODAY_ONGOING);

        ViewGroup header = (ViewGroup) calendar().getChildAt(0);
        Calendar next = Calendar.getInstance();
        // The day is set to 1 before adding a month, giving the header title expected after one
        // tap on the next arrow.
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        header.getChildAt(2).performClick();
        waitFor("next month", 15000, () -> text(header, 1).equals(MONTH.format(next.getTime())));
        header.getChildAt(0).performClick();
        waitFor("this month", 15000, () -> text(header, 1).equals(MONTH.format(new java.util.Date())));
        // After leaving and coming back to this month, today is marked again and the rows are
        // unchanged.
        assertTrue("today marked", marked(Calendar.getInstance()));
        assertEquals(TODAY_ONGOING, rows(JobOngoingFragment.class).toString());

        // The request count taken before the refresh lets the wait tell when the refetch reaches
        // the server; the lambda wraps the checked exception because a condition cannot throw it.
        int asked = serverRequests().size();
        menu(R.id.menu_refresh);
        waitFor("refetch", 15000, () -> {
            try { return serverRequests().size() > asked; } catch (Exception e) { throw new RuntimeException(e); }
        });
        settle(); // the rows stay on screen while the refetch runs: wait for its answer
        assertEquals(TODAY_COUNTS, counts());
        assertEquals(TODAY_ONGOING, rows(JobOngoingFragment.class).toString());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        ((EditText) main.findViewById(R.id.searchEditText)).setText("Pallets");
        // Typing "Pallets" keeps both descriptions containing "pallets", so the match ignores
        // case, and Completed drops to zero because the airport run does not match.
        waitRows(JobOngoingFragment.class, sorted(DELIVER, RETURN).toString());
        assertEquals("COMPLETED (0)", text(tabs(), 1));
        // Collapsing the search view restores the unfiltered list and both counts.
        toolbar.getMenu().findItem(R.id.menu_search).collapseActionView();
        waitRows(JobOngoingFragment.class, TODAY_ONGOING);
        assertEquals(TODAY_COUNTS, counts());
    }

    /** The planning job's row, scrolled into view. */
    private View plannedRow() {
        ExpandableListView list = listOf(JobOngoingFragment.class);
        // Walks the groups until one equals the planned job's description; expanding it and
        // selecting its first child scrolls that row onto the screen.
        int group = 0;
        while (!"Checkpoint documents".equals(list.getExpandableListAdapter().getGroup(group))) group++;
        list.expandGroup(group);
        list.setSelectedChild(group, 0, true);
        // The one-element array lets the lambda hand back the found view; views without a jobDesc,
        // such as group headers, are skipped before row() reads them.
        View[] planned = new View[1];
        waitFor("planned row on screen", 5000, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.jobDesc) != null && row(list.getChildAt(i)).equals(PLANNED)) planned[0] = list.getChildAt(i);
            return planned[0] != null;
        });
        return planned[0];
    }

    @Test
    public void dispatchButtonMovesPlannedJobToNew() throws Exception {
        openDispatch();
        View planned = plannedRow();
        // The action button shows on the planning row, and tapping it asks for confirmation before
        // anything is sent.
        assertEquals(View.VISIBLE, planned.findViewById(R.id.actionButton).getVisibility());
        planned.findViewById(R.id.actionButton).performClick();
        confirmSweetAlert("Are you sure to dispatch this job?");
        // The server's JobStateId for job 1004 becomes 1, after which the row is expected with New
        // in place of Plannning.
        waitFor("job 1004 New on the server", 15000, () -> {
            try { return ((Number) serverJob("DispatchJobId", 1004L).get("JobStateId")).intValue() == 1; } catch (Exception e) { throw new RuntimeException(e); }
        });
        waitFor("row shown as New", 15000, () -> rows(JobOngoingFragment.class).contains(PLANNED.replace("Plannning", "New")));
    }

    @Test
    public void jobMapDispatchesAPlanningJob() throws Exception {
        openDispatch();
        plannedRow().performClick();
        // Tapping the planning row opens the job map, whose action button reads Dispatch for this
        // job.
        JobMapActivity map = follow(JobMapActivity.class, 5000);
        TextView action = map.findViewById(R.id.jobActionButton);
        assertEquals("Dispatch", action.getText().toString());
        action.performClick();
        // The map screen closes itself after dispatching; the server state is read only once it is
        // finishing.
        waitFor("job map closes", 10000, map::isFinishing);
        assertEquals(1, ((Number) serverJob("DispatchJobId", 1004L).get("JobStateId")).intValue());
    }

    @Test
    public void addJobOnTheMapCreatesItForTheWorker() throws Exception {
        openDispatch();
        menu(R.id.menu_add);
        JobDispatchMapActivity screen = follow(JobDispatchMapActivity.class, 5000);
        Spinner workers = (Spinner) screen.findViewById(R.id.vehicle_spinner);
        // The worker spinner loads five entries, with SGX 1234A selected first.
        waitFor("workers", 15000, () -> workers.getAdapter() != null && workers.getAdapter().getCount() == 5);
        assertEquals("SGX 1234A", workers.getSelectedItem().toString());
        View save = screen.findViewById(R.id.saveButton);
        EditText address = (EditText) screen.findViewById(R.id.addressEditText);
        // Holds the map handed to the getMapAsync callback, so later steps can read and move its
        // camera.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);

        // search an address: the map moves there and its address shows
        address.setText("marina");
        screen.findViewById(R.id.searchButton).performClick();
        // Searching "marina" resolves to Marina Bay and moves the camera to latitude 1.2834; the
        // wait also needs Save to be enabled.
        waitFor("found place", 15000, () -> save.isEnabled() && address.getText().toString().equals("Marina Bay, Singapore"));
        assertEquals(1.2834, map[0].getCameraPosition().target.latitude, 1e-6);
        // move the map: the address under the pin is looked up
        map[0].performPan(new LatLng(1.2841, 103.8515));
        // run the posted camera change, but not yet the lookup's answer
        for (int i = 0; i < 100 && !address.getText().toString().equals("Getting Location ... "); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop above runs main-looper tasks one at a time, at most 100, and stops once the
        // placeholder appears, so the lookup's answer has not been processed yet; idling the whole
        // looper could run past it.
        assertEquals("Getting Location ... ", address.getText().toString());
        assertFalse("no Save while the placeholder is the address", save.isEnabled());
        waitFor("address under the pin", 15000, () -> save.isEnabled() && address.getText().toString().equals("Raffles Place, Singapore"));
        // The panned point 1.2841, 103.8515 resolves to Raffles Place in both the address field
        // and addressText.
        assertEquals("Raffles Place, Singapore", ((TextView) screen.findViewById(R.id.addressText)).getText().toString());

        // Index 1 selects the second worker; the saved job later carries WorkerId 502 and the list
        // shows Dispatch to:SGY 5678B.
        workers.setSelection(1);
        screen.findViewById(R.id.dateEditText).performClick();
        // The date picker is accepted as it opens and the time picker follows; 23:45 then shows as
        // 11:45 PM.
        waitFor("date picker", 5000, () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("time picker", 5000, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(23, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("date shown", 5000, () -> ((TextView) screen.findViewById(R.id.dateEditText)).getText().toString().endsWith("11:45 PM"));

        // With no description, Save shows an error and sends no createjob request.
        save.performClick();
        assertEquals("Job Description cannot be empty",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue("nothing sent", serverRequests().stream().noneMatch(r -> r.contains("/dispatch/createjob")));
        ((EditText) screen.findViewById(R.id.descText)).setText("Deliver flowers");
        save.performClick();
        // The confirmation title joins "Create Job" and the description with no space, exactly as
        // the screen builds it.
        confirmSweetAlert("Create JobDeliver flowers ?");
        waitFor("job on the server", 15000, () -> {
            try { return serverJob("Description", "Deliver flowers") != null; } catch (Exception e) { throw new RuntimeException(e); }
        });
        Map<String, Object> job = serverJob("Description", "Deliver flowers");
        // WorkerId and JobStateId are compared as Long values, 502 and 9.
        assertEquals(502L, job.get("WorkerId"));
        assertEquals("Raffles Place, Singapore", job.get("StartLocation"));
        assertEquals(1.2841, ((Number) job.get("StartLocationLatitude")).doubleValue(), 1e-6);
        assertEquals(9L, job.get("JobStateId"));
        // Expected time is today at 23:45 local with seconds written as 00, formatted in UTC; in a
        // UTC+8 zone it reads 15:45, and in zones behind UTC it falls on the next day.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 45);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(at.getTime()), job.get("JobScheduledTime"));

        // The Successful! dialog replaces the confirmation once the server has answered, and
        // confirming it closes the screen.
        waitFor("success", 15000, () -> "Successful!".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString()));
        confirmSweetAlert("Successful!");
        waitFor("screen closed", 5000, screen::isFinishing);

        // back on the dispatcher's list
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor("new job listed", 15000, () -> rows(JobOngoingFragment.class)
                .contains("Deliver flowers | Raffles Place, Singapore | Dispatch to:SGY 5678B | Plannning"));
    }
}
