/*
 * Checks that SessionManager keeps the device id and the account across simulated restarts of the
 * app. It also checks what SessionManager reports when the advertising id or the account file
 * cannot be reached. restart clears the singleton by reflection and sets up a new one from the
 * application, as a fresh start would. events collects the types of the dispatches each test
 * listens for.
 */
package com.qualavik.appframework;

import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qualavik.appframework.account.AccountInfo;
import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.deviceid.AdIdFetcher;
import com.qualavik.appframework.deviceid.OpenUDID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    ArrayList<Integer> events = new ArrayList<>();

    void listen(int... types) {
        for (int type : types)
            CommandDispatcher.getInstance().registerObserver(type, (t, data) -> events.add(t));
    }

    /**
     * As at the next start of the app: a new SessionManager, set up by the Application.
     */
    SessionManager restart() {
        // Without clearing the static field, getInstance would return the old object, and its
        // in-memory state would hide what was reloaded.
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        SessionManager.getInstance().init((com.qualavik.appframework.activity.BaseApplication) RuntimeEnvironment.getApplication());
        return SessionManager.getInstance();
    }

    @Test
    public void theInstallGetsOneDeviceIdThatStays() throws Exception {
        // The id is filled in later, so the test waits for it before reading.
        waitUntil(() -> SessionManager.getInstance().getUdId() != null);
        String udid = SessionManager.getInstance().getUdId();
        assertEquals(32, udid.length());

        listen(10000);
        SessionManager session = restart();
        // Waits for type 10000 from the restarted manager before comparing, so the comparison sees
        // a finished setup.
        waitUntil(() -> events.contains(10000));
        assertEquals(udid, session.getUdId());
        OpenUDID.sync(RuntimeEnvironment.getApplication());
        assertEquals(udid, OpenUDID.getOpenUDID());
    }

    @Test
    public void withoutPlayServicesThereIsNoAdvertisingId() throws Exception {
        AdIdFetcher fetcher = new AdIdFetcher();
        final boolean[] done = new boolean[1];
        fetcher.setOnCommandResult(c -> done[0] = true);
        fetcher.execute();
        // Robolectric has no Play services, so the fetch ends without an id and marks it
        // unavailable.
        waitUntil(() -> done[0]);
        assertNull(fetcher.getIdInfo());
        assertTrue(fetcher.isAdIdUnavailable());
        assertNull(SessionManager.getInstance().getAdId());
    }

    @Test
    public void anAccountIsSavedLoadedLoggedOutAndSavedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        File accountFile = new File(app.getFilesDir(), "AccountInfo.dat");
        assertFalse(SessionManager.getInstance().hasAccountInfo());
        listen(10002, 10003, 10004);

        assertTrue(SessionManager.getInstance().setAccountInfo(new AccountInfo("m-17", "email", "key")));
        assertTrue(accountFile.exists());

        // Reloads from AccountInfo.dat: the uid and account type come back as they were saved.
        SessionManager session = restart();
        assertEquals("m-17", session.getMemeberUid());
        assertEquals("email", session.getAccountType());

        session.logout();
        assertFalse(accountFile.exists());
        assertFalse(session.hasAccountInfo());
        // Logout removed the file, so a later restart finds no account.
        assertNull(restart().getAccountInfo());

        // The same account logs in again.
        assertTrue(SessionManager.getInstance().setAccountInfo(new AccountInfo("m-17", "email", "key")));
        assertTrue(accountFile.exists());
        assertNotNull(restart().getAccountInfo());
        // Only the three listened types count, and the list fixes both their order and their
        // number across save, logout and the second save.
        assertEquals("[10004, 10002, 10003, 10004]", events.toString());
    }

    @Test
    public void anAccountThatCantBeWrittenIsNeitherSavedNorKept() {
        // Folders stand where the account file and its backup go.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A non-empty folder at the file's path and another at the backup's path make both writes
        // fail. The save then reports false and nothing is kept in memory either.
        new File(files, "AccountInfo.dat/x").mkdirs();
        new File(files, "AccountInfo.dat_/x").mkdirs();
        assertFalse(SessionManager.getInstance().setAccountInfo(new AccountInfo("m-17", "email", "key")));
        assertFalse(SessionManager.getInstance().hasAccountInfo());
    }
}
