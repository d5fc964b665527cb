package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import br.com.fenmedor.grandchef.settings.CustomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The launcher activity of the manifest starts under CustomApplication and searches for the server. */
    @Test
    public void launcherSearchesForTheService() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.fenmedor.grandchef");
        assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        TextView title = activity.findViewById(R.id.textLoadingTitle);
        assertEquals(activity.getString(R.string.procurando_servico), title.getText().toString());
    }
}
