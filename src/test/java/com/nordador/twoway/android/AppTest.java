/*
 * Robolectric tests of what a user meets: the notification channel, the main screen from the
 * launcher, ClientService's workers, the keypad, the recent list and disconnect. Each test starts
 * from a fresh AppState through Harness.reset and drives screens by setting values on AppState's
 * shared live data or by clicking views. After clicks that change the channel, the main looper is
 * idled so that posted updates land before the assertions read them. field() reads private members
 * of ClientService by reflection, so renaming those fields breaks these tests.
 */
package com.nordador.twoway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.android.ui.KeypadActivity;
import com.nordador.twoway.android.ui.MainActivity;
import com.nordador.twoway.android.ui.PoweredOffActivity;
import com.nordador.twoway.android.ui.RecentActivity;
import com.nordador.twoway.androidvk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the singletons and points the web base at a closed port, so no channel, queue or
        // address leaks from an earlier test.
        Harness.reset();
    }

    @Test
    public void applicationCreatesSilentServiceChannel() {
        // The channel is read without starting any activity or service.
        NotificationChannel channel =
                app.getSystemService(NotificationManager.class).getNotificationChannel("CLIENTSERVICECHANNEL");
        assertNotNull(channel);
        // A null sound makes notifications on this channel silent.
        assertNull(channel.getSound());
    }

    @Test
    public void mainScreenFromLauncher() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible, so the menu, the permission request and
        // the service start have all happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Lets posted work run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        // With no channel set the title is empty and the location reads LOCAL.
        assertEquals("", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("LOCAL", ((TextView) activity.findViewById(R.id.locationName)).getText().toString());
        assertNotNull(activity.findViewById(R.id.talkButton));
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int item : new int[] {R.id.menu_item_keypad, R.id.menu_item_local, R.id.menu_item_recent,
                R.id.menu_item_disconnect}) {
            assertNotNull(menu.findItem(item));
        }
        // The main screen asks for ClientService itself; Robolectric only records the start.
        assertEquals(ClientService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Fixed channel 42 shows as 000042, zero-padded to six digits; no idle is needed, so the
        // title follows the change within the same call.
        AppState.getInstance().getChannel().setValue(new UserId(42));
        assertEquals("000042", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void serviceStartsItsWorkersOnce() throws Exception {
        ServiceController<ClientService> controller = Robolectric.buildService(ClientService.class).create();
        ClientService service = controller.startCommand(0, 1).get();
        // Kept to compare after a second start command.
        Object sender = field(service, "sendExecutor");
        controller.startCommand(0, 2);

        // The service runs in the foreground with a notification on the silent channel whose tap
        // opens MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("CLIENTSERVICECHANNEL", notification.getChannelId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The same executor after startCommand 2 shows the workers are made once, not on every
        // start.
        assertSame(sender, field(service, "sendExecutor"));
        // Each named field must be set once the service has started.
        for (String worker : new String[] {"channelRefreshExecutor", "receiveExecutor", "audioSendExecutor", "heartbeatExecutor",
                "playerThread", "packetSender"}) {
            assertNotNull(worker, field(service, worker));
        }
        // Ends the service's lifecycle before the next test resets the singletons.
        controller.destroy();
    }

    @Test
    public void keypadEditsAndSetsFixedChannel() throws Exception {
        ActivityController<KeypadActivity> controller = Robolectric.buildActivity(KeypadActivity.class).setup();
        KeypadActivity keypad = controller.get();
        TextView label = keypad.findViewById(R.id.keypad_channel_label);
        assertEquals("000000", label.getText().toString());
        // Presses 1, 2, 3, DEL and 9: DEL drops the last digit, so 123 becomes 12 and then 129,
        // shown as 000129.
        for (int button : new int[] {R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_DEL, R.id.button_9}) {
            keypad.findViewById(button).performClick();
        }
        assertEquals("000129", label.getText().toString());
        // CLS clears the entry back to 000000.
        keypad.findViewById(R.id.button_CLS).performClick();
        assertEquals("000000", label.getText().toString());
        keypad.findViewById(R.id.button_7).performClick();
        // OK with 7 entered must set fixed channel 7 and finish the keypad; the looper runs so
        // that the new value lands.
        keypad.findViewById(R.id.button_OK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserId channel = AppState.getInstance().getChannel().getValue();
        assertEquals(Integer.valueOf(7), channel.getUserNumber());
        assertTrue(!channel.isLocal() && keypad.isFinishing());

        // A second keypad with nothing typed: OK must leave the very same UserId in place.
        KeypadActivity again = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        again.findViewById(R.id.button_OK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(channel, AppState.getInstance().getChannel().getValue());
    }

    @Test
    public void recentListSwitchesChannel() throws Exception {
        UserId fixed = new UserId(123);
        // Two recent entries, a fixed channel and a UserId built with no arguments; the list must
        // show both.
        AppState.getInstance().getRecentChannels().setValue(new UserId[] {fixed, new UserId()});
        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
        ListView list = recent.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping row 0 must select that exact UserId object and close the screen.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fixed, AppState.getInstance().getChannel().getValue());
        assertTrue(recent.isFinishing());
    }

    @Test
    public void disconnectStopsServiceUntilMainScreenReturns() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the start recorded during setup, so the last check sees only the start made when
        // the screen returns.
        shadowOf(app).clearStartedServices();
        // Disconnect from the menu must open PoweredOffActivity.
        shadowOf(main.get()).clickMenuItem(R.id.menu_item_disconnect);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PoweredOffActivity.class.getName(), next.getComponent().getClassName());
        // Moves the main screen to the background, as happens when the new screen covers it.
        main.pause().stop();
        // Creating PoweredOffActivity with the recorded intent is what stops the service.
        Robolectric.buildActivity(PoweredOffActivity.class, next).setup();
        assertEquals(ClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Bringing the main screen back to the front must start the service again.
        main.restart().start().resume();
        assertEquals(ClientService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
