package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LoginActivity loginForm() {
        LoginActivity login = start(LoginActivity.class, null).get();
        // The login form's views exist only once the startup check has finished, so their presence
        // marks the end of that check.
        await(() -> login.findViewById(R.id.edit_user) != null);
        return login;
    }

    /** Puts the stand-in on its test host, answering discovery. */
    private Process startHost() throws Exception {
        // Network setup must finish before the server process starts in it; the server's output
        // goes to a log file instead of the test output.
        new ProcessBuilder("bash", "stubs/netns.sh", "up").inheritIO().start().waitFor();
        Process host = new ProcessBuilder("bash", "stubs/netns.sh", "server")
                .redirectErrorStream(true).redirectOutput(new File("target/netns-server.log")).start();
        // Polls by opening a TCP connection until one succeeds, so the test goes on only once the
        // host answers; await's ten-second limit applies.
        await(() -> {
            try (Socket s = new Socket("10.61.20.2", 8080)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return host;
    }

    /** Puts the app's Wi-Fi on the test host's network. */
    private void onHostNetwork() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 10 | 61 << 8 | 20 << 16 | 1 << 24;
        // Read in the same byte order, this is 255.255.255.0.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** A port on this machine where nothing listens. */
    private static int deadPort() throws Exception {
        // Binding port 0 yields a free port, and closing the socket on return leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Stops the test host, and waits out the app's discovery run that may still be listening. */
    private static void stop(Process host) throws Exception {
        host.destroy();
        // Waiting for the process to end keeps it from overlapping with the next startHost on the
        // same address.
        host.waitFor();
        Thread.sleep(2000);
    }

    /** Job 1: from the launcher, with no address stored, discovery finds the stand-in on its test host. */
    @Test
    public void launcherFindsTheServerByDiscoveryAndChecksTheStatus() throws Exception {
        Process host = startHost();
        try {
            onHostNetwork();
            // An empty address means nothing is stored, which makes the login screen start
            // discovery.
            resources().getSettings().setIP("");

            android.content.Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
            // Only create() has run, so the title still shows the searching text before any
            // discovery result.
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).create();
            LoginActivity login = controller.get();
            assertEquals(login.getString(R.string.procurando_servico), text(login, R.id.textLoadingTitle));
            controller.start().resume().visible();

            await(() -> login.findViewById(R.id.edit_user) != null);
            // Discovery stores both the host's address and the computer name that the host
            // reports.
            assertEquals("10.61.20.2:8080", resources().getSettings().getIP());
            assertEquals("Caixa Principal", resources().getSettings().getComputer());
            System.out.println("GrandChef: found " + resources().getSettings().getComputer() + " at "
                    + resources().getSettings().getIP() + "; status checked; login form shown");
        } finally {
            stop(host);
        }
    }

    /**
     * Discovery that finds nothing is tried again: by the screen that replaced the one that began
     * it, after a failed status check of a stored address, and no more once the screen is gone.
     */
    @Test
    public void discoveryIsRetriedForTheScreenShown() throws Exception {
        onHostNetwork();
        resources().getSettings().setIP("");
        ActivityController<LoginActivity> recreated = start(LoginActivity.class, null);
        // The screen is recreated before the host exists, so the discovery begun by the first
        // instance must be retried for the recreated one.
        recreated.recreate();
        Process host = startHost();
        try {
            await(() -> recreated.get().findViewById(R.id.edit_user) != null);
        } finally {
            stop(host);
        }

        // A stored address whose status check fails must fall back to discovery, which the
        // searching title shows before the host is started.
        resources().getSettings().setIP("127.0.0.1:" + deadPort());
        LoginActivity login = start(LoginActivity.class, null).get();
        await(() -> login.getString(R.string.procurando_servico).equals(text(login, R.id.textLoadingTitle)));
        host = startHost();
        try {
            await(() -> login.findViewById(R.id.edit_user) != null);
            assertEquals("10.61.20.2:8080", resources().getSettings().getIP());
        } finally {
            stop(host);
        }

        resources().getSettings().setIP("");
        // A screen destroyed at once, with time for its discovery run to end before the next
        // screen starts.
        start(LoginActivity.class, null).pause().stop().destroy();
        Thread.sleep(2000);
        ActivityController<LoginActivity> left = start(LoginActivity.class, null);
        host = startHost();
        try {
            Thread.sleep(2000);
            // The screen goes away while the host is up; the empty address five seconds later
            // shows that nothing found after that point was stored.
            left.pause().stop().destroy();
            Thread.sleep(5000);
            settle();
            assertEquals("", resources().getSettings().getIP());
        } finally {
            stop(host);
        }
    }

    /** Job 2: a working address is kept and the screen closes. */
    @Test
    public void settingsKeepAWorkingAddress() {
        resources().getSettings().setIP("");
        SettingsActivity settings = start(SettingsActivity.class, null).get();
        ((EditText) settings.findViewById(R.id.editHost)).setText(server.getAddress());
        settings.findViewById(R.id.btnVerify).performClick();
        await(settings::isFinishing);
        assertEquals(server.getAddress(), resources().getSettings().getIP());
    }

    /** Job 2: a dead address shows the error, and the old one comes back, also to a recreated screen. */
    @Test
    public void settingsPutBackTheOldAddressWhenTheServerIsDead() throws Exception {
        ActivityController<SettingsActivity> controller = start(SettingsActivity.class, null);
        SettingsActivity settings = controller.get();
        // Waits for the check of the stored address to succeed first, so the later failure is only
        // that of the dead address.
        await(() -> text(settings, R.id.tvStatus).equals(settings.getString(R.string.servico_disponivel)));
        ((EditText) settings.findViewById(R.id.editHost)).setText("127.0.0.1:" + deadPort());
        settings.findViewById(R.id.btnVerify).performClick();
        await(() -> text(settings, R.id.tvStatus).startsWith("Falha na conexão"));
        assertFalse(settings.isFinishing());
        assertEquals(server.getAddress(), resources().getSettings().getIP());

        // The bound socket is never accepted, so the request hangs until its timeout. The screen
        // is recreated while the request runs, and its timeout must show on the new screen.
        try (ServerSocket silent = new ServerSocket(0)) {
            ((EditText) settings.findViewById(R.id.editHost)).setText("127.0.0.1:" + silent.getLocalPort());
            settings.findViewById(R.id.btnVerify).performClick();
            controller.recreate();
            await(() -> text(controller.get(), R.id.tvStatus).startsWith("Tempo esgotado"));
            settle();
            // After the timeout, the stored address is still the server's.
            assertEquals(server.getAddress(), resources().getSettings().getIP());
        }
    }

    /** A check that is cancelled ends in one error, and the old address comes back. */
    @Test
    public void cancelledCheckEndsInOneError() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            resources().getSettings().setIP("");
            SettingsActivity settings = start(SettingsActivity.class, null).get();
            // The address is set after the screen has started, so the address the screen must
            // restore is the server's.
            resources().getSettings().setIP(server.getAddress());
            ((EditText) settings.findViewById(R.id.editHost)).setText("127.0.0.1:" + silent.getLocalPort());
            settings.findViewById(R.id.btnVerify).performClick();
            // The second click on the same button cancels the running check, and the status turns
            // to the cancelling text at once.
            settings.findViewById(R.id.btnVerify).performClick();
            assertEquals(settings.getString(R.string.cancelando), text(settings, R.id.tvStatus));
            await(() -> text(settings, R.id.tvStatus).equals("Requisição cancelada"));
            // Settling after the cancel message confirms that no second error replaces it.
            settle();
            assertEquals("Requisição cancelada", text(settings, R.id.tvStatus));
            assertTrue(settings.findViewById(R.id.btnVerify).isEnabled());
            assertEquals(server.getAddress(), resources().getSettings().getIP());
        }
    }

    /**
     * A check running while the screen is recreated is handed to the new screen: its success lands
     * there while the new screen's own check is still running, and that one's failure follows.
     */
    @Test
    public void runningRequestIsHandedToTheRecreatedActivity() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the two requests be served at the same time. The first sleeps one
        // second and answers ok; the second sleeps two seconds and answers an error with
        // "ocupado".
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            boolean first = calls.incrementAndGet() == 1;
            try {
                Thread.sleep(first ? 1000 : 2000);
            } catch (InterruptedException ignored) {
            }
            byte[] body = (first ? "{\"status\":\"ok\",\"versao\":2010,\"validacao\":\"\",\"permissoes\":[]}"
                    : "{\"status\":\"error\",\"msg\":\"ocupado\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        slow.start();
        try {
            resources().getSettings().setIP("127.0.0.1:" + slow.getAddress().getPort());
            // Only create() has run when the screen is recreated, so the first check is still in
            // flight while the new screen starts its own. The success must land first and the
            // error after it.
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
            controller.recreate();
            SettingsActivity settings = controller.get();
            await(() -> text(settings, R.id.tvStatus).equals(settings.getString(R.string.servico_disponivel)));
            await(() -> text(settings, R.id.tvStatus).equals("ocupado"));
        } finally {
            slow.stop(0);
        }
    }

    /** Job 3: empty fields are refused, a wrong password is told, good credentials meet the device check. */
    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndThisDevice() {
        LoginActivity login = loginForm();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.digite_usuario), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edit_user)).setText("joao");
        login.findViewById(R.id.btn_login).performClick();
        // The fields are checked in order, user before password, each click stopping at the first
        // empty field.
        assertEquals(login.getString(R.string.digite_senha), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_password)).setText("errada");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.senha_incorreta), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Clearing the shadow's dialogs lets the next await see only the dialog shown after the
        // next click.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.edit_password)).setText("1234");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.dispositivo_invalido), shadowOf(refusal).getTitle());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The device check refuses, so no screen is started and the access stays logged out.
        assertFalse(resources().getAccess().isLogin());
    }

    /** A recreated screen whose access is logged in checks it again without asking the server, here gone. */
    @Test
    public void recreatedLoggedInLoginDoesNotQueryTheStatusAgain() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        ActivityController<LoginActivity> controller = start(LoginActivity.class, null);
        await(() -> controller.get().findViewById(R.id.edit_user) != null);
        ShadowAlertDialog.reset();
        // The server is stopped before recreating; any status request would show a
        // connection-failure toast, which must not appear.
        server.stop();
        controller.recreate();
        settle();
        assertNotNull(controller.get().findViewById(R.id.edit_user));
        // The recreated screen repeats the device refusal from the access it already holds.
        assertEquals(controller.get().getString(R.string.dispositivo_invalido),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
