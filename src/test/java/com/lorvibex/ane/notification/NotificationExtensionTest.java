/*
 * Exercises the notification extension end to end. update hands over a hash and a binary schedule,
 * NotificationService or the WorkManager job posts what is due, and the texts are read back from
 * the shadow NotificationManager. data() writes the schedule and rec() builds the common single
 * record. NotificationController is a static singleton, so newController() clears it before each
 * test, and also mid-test to act as a process restart.
 */
package com.lorvibex.ane.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.adobe.fre.FREContext;
import com.lorvibex.ane.AirHost;
import com.lorvibex.ane.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtensionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Epoch seconds at test start; every begin, end and delete time is an offset from it.
     */
    private int now;
    private AirHost host;
    private FREContext c;

    @Before
    public void start() throws Exception {
        newController();
        host = new AirHost();
        c = host.context("notification");
        host.call(c, "initialize");
        now = (int) (System.currentTimeMillis() / 1000);
    }

    /** The sandbox keeps static state between tests: a new controller, as in a new process. */
    private static void newController() throws Exception {
        java.lang.reflect.Field instance = NotificationController.class.getDeclaredField("_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Each record: type, collapse ID, text, begin, end, delete, priority. */
    private static byte[] data(boolean night, Object[]... records) throws Exception {
        // Layout: a UTF-8 name, a night flag byte and the record count. Then each record holds its
        // type, collapse ID, the fixed string "default", its text, r[3] to r[6] as ints and a
        // trailing zero int.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Utils.WriteUTF8(out, "Ann");
        out.writeByte(night ? 1 : 0);
        out.writeInt(records.length);
        for (Object[] r : records) {
            Utils.WriteUTF8(out, (String) r[0]);
            Utils.WriteUTF8(out, (String) r[1]);
            Utils.WriteUTF8(out, "default");
            Utils.WriteUTF8(out, (String) r[2]);
            for (int i = 3; i < 7; i++) {
                out.writeInt((Integer) r[i]);
            }
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    private Object[] rec(String text, int begin, int end, int delete) {
        // The collapse ID equals the text, so each record is alone in its group; priority is 0.
        return new Object[] {"t", text, text, begin, end, delete, 0};
    }

    private List<String> process() {
        // A new service runs one pass per call. Sorting makes the check ignore posting order.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        texts.sort(null);
        return texts;
    }

    private List<WorkInfo> work(WorkInfo.State state) throws Exception {
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(state)).build()).get();
    }

    @Test
    public void initializeKeepsOneHourlyWorkEnqueued() throws Exception {
        // Repeating the initialize from start() still leaves a single job.
        host.call(c, "initialize");
        List<WorkInfo> enqueued = work(WorkInfo.State.ENQUEUED);
        assertEquals(1, enqueued.size());
        assertEquals(true, enqueued.get(0).getTags().contains(NotificationWork.class.getName()));
    }

    @Test
    public void createChannelNamesItFromTheStrings() {
        host.call(c, "create_channel", "default");
        host.call(c, "create_channel", "none");
        assertEquals("Notifications", manager.getNotificationChannel("default").getName());
        assertEquals("Game notifications", manager.getNotificationChannel("default").getDescription());
        assertNull(manager.getNotificationChannel("none"));
    }

    @Test
    public void setActiveTakesABoolean() {
        // The call only answers null, so failures inside it are looked for as logged messages
        // starting with "exception".
        assertNull(host.call(c, "set_active", true));
        for (String message : AirHost.logged("LorvibexANE/notification")) {
            assertFalse(message, message.startsWith("exception"));
        }
    }

    @Test
    public void updatePostsEachRecordOnceAndAnUnchangedHashKeepsThem() throws Exception {
        // The braces hold decimal UTF-16 units, 55357 (0xD83D) and 56832 (0xDE00), which become
        // that surrogate pair.
        host.call(c, "update", "h1", data(false, rec("Hi {55357;56832}", now - 10, 0, 0)));
        // Same hash, so this schedule is ignored, and a second pass does not post again.
        host.call(c, "update", "h1", data(false, rec("other", now - 10, 0, 0)));
        assertEquals(Arrays.asList("Hi \uD83D\uDE00"), process());
        assertEquals(Arrays.asList("Hi \uD83D\uDE00"), process());
    }

    @Test
    public void workManagerBuildsTheWorkThatProcesses() throws Exception {
        host.call(c, "update", "h1", data(false, rec("work", now, 0, 0)));
        OneTimeWorkRequest request = OneTimeWorkRequest.from(NotificationWork.class);
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        // Settles until WorkManager reports the job finished.
        while (!WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished()) {
            host.settle();
        }
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.lorvibex.ane.meduzikane://bynotif?type=t", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertEquals(true, shadowOf(posted.contentIntent).isImmutable());
    }

    @Test
    public void showsByTimesAndOnePerCollapseIdByPriority() throws Exception {
        // Traced: grace, 50 s ahead, already shows, but later, 120 s ahead, does not; ended and
        // deleted passed a second ago. In group c, priority 1 beats low's 2, and of the two at
        // priority 1 the later begin wins.
        host.call(c, "update", "h1", data(false,
                rec("grace", now + 50, 0, 0), rec("later", now + 120, 0, 0),
                rec("ended", now - 60, now - 1, 0), rec("deleted", now - 60, 0, now - 1),
                new Object[] {"t", "c", "low", now - 60, 0, 0, 2},
                new Object[] {"t", "c", "early", now - 90, 0, 0, 1},
                new Object[] {"t", "c", "late", now - 60, 0, 0, 1}));
        assertEquals(Arrays.asList("grace", "late"), process());
    }

    @Test
    public void aPassedDeleteTimeCancelsThePostedNotification() throws Exception {
        host.call(c, "update", "h1", data(false, rec("a", now, 0, now + 2)));
        assertEquals(Arrays.asList("a"), process());
        // Real time must pass the delete time before the next pass cancels the post.
        while (System.currentTimeMillis() / 1000 <= now + 2) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(), process());
    }

    @Test
    public void quietHoursHoldPostsUntilDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            atLocalHour(3);
            // A post due at 3 a.m. under the night flag waits until noon; a new hash without the
            // flag posts at 3 a.m.
            host.call(c, "update", "h1", data(true, rec("a", now, 0, 0)));
            assertEquals(Arrays.asList(), process());
            atLocalHour(12);
            assertEquals(Arrays.asList("a"), process());
            atLocalHour(3);
            host.call(c, "update", "h2", data(false, rec("b", now, 0, 0)));
            assertEquals(Arrays.asList("b"), process());
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    private static void atLocalHour(int hour) {
        // Finds the offset that puts local time at the given hour, kept in -12..11. For hour 3 at
        // UTC hour 20: floorMod(-5, 24) = 19, minus 12 = 7, so GMT+7, where 20 + 7 = 27 is 3
        // o'clock.
        int offset = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000 % 24) + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void aNewControllerReadsTheSavedFile() throws Exception {
        host.call(c, "update", "h1", data(false, rec("a", now, 0, 0)));
        // The record is still posted after the reset, so the schedule was read back from storage;
        // a second reset does not post it twice.
        newController();
        assertEquals(Arrays.asList("a"), process());
        newController();
        assertEquals(Arrays.asList("a"), process());
        // The same hash sent to a reloaded controller leaves nothing posted, neither a nor b.
        host.call(c, "update", "h1", data(false, rec("b", now, 0, 0)));
        assertEquals(Arrays.asList(), process());
    }
}
