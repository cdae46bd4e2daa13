/*
 * Checks the login screen against the test server. It covers a SIM that is registered and one that
 * is not, a server that cannot be reached, and login results that arrive after the login screen
 * was left or while the app is in the background. It also covers asking for READ_PHONE_STATE, both
 * at start and again from the lock view. Several tests hold the app's background tasks so that a
 * result arrives at a chosen moment.
 */
package com.renrefen.insae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    @Test
    public void startShowsLoginWithSimAndRegisteredSimReachesTools() {
        activity = launch(SIM);
        // The login screen shows the serial read from the phone's TelephonyManager, which launch()
        // set.
        assertTrue(texts().contains("SIM: " + SIM));
        click(R.id.blogin);
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));
        // After a successful login the lock view is hidden.
        assertEquals(View.GONE, find(R.id.indlock).getVisibility());
    }

    @Test
    public void unknownSimIsRefused() {
        // This serial is not registered on the server, so login is refused.
        activity = launch("8934000000000000000");
        click(R.id.blogin);
        waitFor(() -> activity.getString(R.string.nologin).equals(dialogMessage()));
        // After a refusal the lock view and the login button both stay visible, so the user can
        // try again.
        assertEquals(View.VISIBLE, find(R.id.indlock).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.blogin).getVisibility());
    }

    @Test
    public void unreachableServerShowsConnectionErrorAndBringsButtonBack() {
        activity = launch(SIM);
        // The default proxy selector reads these properties on each connection, so the next HTTPS
        // call goes to port 1 and fails to connect.
        System.setProperty("https.proxyPort", "1");
        // No idle() follows the click, so the state while the call is still running can be
        // checked.
        find(R.id.blogin).performClick();
        assertEquals(View.GONE, find(R.id.blogin).getVisibility());
        waitFor(() -> activity.getString(R.string.errorc).equals(dialogMessage()));
        assertEquals(View.VISIBLE, find(R.id.blogin).getVisibility());
        // After the error, the status text is hidden again and the button comes back.
        assertEquals(View.GONE, find(R.id.textstatus).getVisibility());
    }

    @Test
    public void aRefusalThatComesAfterTheLoginScreenWasLeftShowsNothing() {
        activity = launch("8934000000000000000");
        PausedExecutorService tasks = holdTasks();
        click(R.id.blogin);
        // The lock view is tapped while the refused login call is still held. When the refusal is
        // released afterwards, it must show no dialog.
        click(R.id.indlock);
        tasks.runAll();
        idle();
        assertNull(dialogMessage());
        assertTrue(texts().contains("SIM: 8934000000000000000"));
    }

    @Test
    public void aLoginAcceptedWhileTheAppIsAwayShowsTheToolsOnReturn() {
        activity = launch(SIM);
        PausedExecutorService tasks = holdTasks();
        click(R.id.blogin);
        // The activity goes to the background while the accepted login is still held, and the held
        // task then completes there.
        controller.pause().stop();
        tasks.runAll();
        idle();
        controller.start().resume();
        idle();
        assertTrue(texts().contains(activity.getString(R.string.toolsm)));
    }

    @Test
    public void phoneStateIsAskedBeforeLoginAndAgainFromTheLockView() {
        // The activity is built without launch(), so READ_PHONE_STATE is not granted and no SIM
        // serial is set.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(texts().toString().contains("SIM:"));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, first.requestedPermissions[0]);
        // Robolectric records permission requests but does not answer them, so the test delivers
        // the denial itself.
        activity.onRequestPermissionsResult(ActionCallback.REQUEST_PHONE_STATE, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.nophonestate), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().toString().contains("SIM:"));

        click(R.id.indlock);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that tapping the lock view asked for the permission again.
        assertNotSame(first, again);
        // The grant is also recorded on the application shadow, so any permission check the app
        // makes agrees with the result delivered below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(ActionCallback.REQUEST_PHONE_STATE, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(texts().toString().contains("SIM:"));
    }
}
