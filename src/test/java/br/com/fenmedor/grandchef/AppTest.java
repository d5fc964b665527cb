package br.com.fenmedor.grandchef;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import br.com.fenmedor.grandchef.classes.util.Acesso;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.settings.Settings;
import br.com.fenmedor.grandchef.tasks.JsonRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import posserver.PosServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, started on this machine for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PosServer server;
    protected CustomApplication app;

    @Before
    public void startServer() throws Exception {
        serve(new File("stubs/server/dados.json"));
    }

    /** Starts the stand-in on a data file and points the app's server address setting at it. */
    protected void serve(File data) throws Exception {
        server = new PosServer(data);
        server.start("127.0.0.1", 0, false);
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        app.getResourceManager().getSettings().setIP(server.getAddress());
    }

    @After
    public void stopServer() {
        app.getSyncClient().close();
        server.stop();
    }

    protected ResourceManager resources() {
        return app.getResourceManager();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests finish and their replies reach the screen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in at the stand-in with the app's own session and keeps the access as LoginActivity does
     * once the device check has passed: the jobs behind that check begin here, with the intent that
     * opens the main screen.
     */
    protected Intent loginBehindDeviceCheck(String usuario, String senha) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("usuario", usuario));
        params.add(new BasicNameValuePair("senha", senha));
        JSONObject reply = new JsonRequest(resources().getHttpContext(), 3000)
                .execute(resources().getSettings().makeUrl(Settings.CONTA_ENTRAR), params, true);
        Acesso acesso = ResourceManager.fillAcesso(reply);
        app.getSyncClient().setFuncionarioId(acesso.getFuncionarioID());
        resources().getSettings().setFuncionarioId(acesso.getFuncionarioID());
        resources().setAccess(acesso);
        Intent main = new Intent(app, MainActivity.class);
        resources().saveCookies(main);
        return main;
    }

    /** A request to the stand-in in the app's session, as another screen or device would make it. */
    protected JSONObject post(String path, String... pairs) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return new JsonRequest(resources().getHttpContext()).execute(resources().getSettings().makeUrl(path), params, true);
    }

    /** Clicks the tile at a position of the option dialog that the activity shows. */
    protected static void option(android.support.v4.app.FragmentActivity activity, int position) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.widget.GridView grid = activity.getSupportFragmentManager().findFragmentByTag("dialog")
                .getView().findViewById(R.id.grid_view);
        grid.performItemClick(null, position, position);
        settle();
    }

    /** Taps the tile at a position of the main screen and returns the screen that it opens. */
    protected <T extends Activity> T tile(Intent login, int position, Class<T> type) {
        MainActivity main = start(MainActivity.class, login).get();
        ((android.widget.GridView) main.findViewById(R.id.grid_view)).performItemClick(null, position, position);
        return next(main, type);
    }

    /** The ids of the tables or cards that a grid shows, in its order. */
    protected static List<Integer> ids(android.widget.GridView grid) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((br.com.fenmedor.grandchef.classes.Local) grid.getAdapter().getItem(i)).getID());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends br.com.fenmedor.grandchef.classes.Local> T place(android.widget.GridView grid, int id) {
        return (T) grid.getAdapter().getItem(ids(grid).indexOf(id));
    }

    protected static void tap(android.widget.GridView grid, int id) {
        grid.performItemClick(null, ids(grid).indexOf(id), id);
        settle();
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity that the given one started last, built and shown as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
