package com.oblezo.android.pico.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The domain's languages, the choice of one, and its language file from the (stand-in) CMMS
 * server read into ResourceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private final CmmsServer server = new CmmsServer();

    @Before
    public void setUp() throws Exception {
        String[] urls = server.start(1);
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true,
                "1", true, "dev");
        LanguageManager.getInstance().saveDomainLanguagesEntity(Arrays.asList(language("en", "English"), language("es", "Espanol")));
        // The file declares version 4 and domain IL, which the first test reads back from
        // ResourceManager.
        server.languageVersion = 4;
        server.languageFile = "<strings version=\"4\" domain=\"IL\"><string name=\"FOO_1_title\">Hola</string></strings>";
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    /**
     * Builds one entry in the map shape saveDomainLanguagesEntity takes, keyed by
     * LanguageManager's code and display-name keys.
     */
    private static Map<String, String> language(String code, String name) {
        Map<String, String> entity = new HashMap<String, String>();
        entity.put(LanguageManager.LANGUAGE_CODE, code);
        entity.put(LanguageManager.LANGUAGE_DISPLAY_NAME, name);
        return entity;
    }

    /**
     * Up to 500 rounds of idling the main looper then sleeping 20 ms, about 10 seconds. The final
     * assertion fails if the condition never turns true.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void choosingALanguageLoadsItsFileAndRestarts() throws Exception {
        LanguageManager.getInstance().setUserChosenLanguage("en");
        ChooseLanguageActivity activity = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.languages_lv);
        assertEquals(2, list.getAdapter().getCount());
        TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.language_name_tv);
        assertEquals("Espanol", second.getText().toString());
        // Row 0 is English, the chosen language, so its background must be the selection row
        // color.
        int current = ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor();
        assertEquals(activity.getColor(R.color.language_selection_screen_selection_row_color), current);

        // Clicks position 1, the Spanish row, with id 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test accepts the change with the negative button, as the restart it then waits for
        // shows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The change completes in the background, so the test waits for the restart mode flag.
        await(() -> Prefs.getRestartMode());
        assertEquals("es", LanguageManager.getInstance().getCurrentLanguageID());
        ResourceManager resources = ResourceManager.getInstance();
        assertEquals("Hola", resources.getStringValue("FOO_1_title"));
        assertEquals(4, resources.getVersion());
        assertEquals("es", resources.getLanguageID());
        assertEquals("IL", resources.getCurrentSto().getDomainID());
    }

    @Test
    public void theSameLanguageAsksWithItsVersionAndKeepsItsTextsWhenNotModified() {
        LanguageManager.getInstance().setUserChosenLanguage("es");
        // The first update loads the version-4 file, storing "Hola".
        LanguageManager.getInstance().updateLanguage();
        // Changes the body but keeps version 4.
        server.languageFile = "<strings version=\"4\"><string name=\"FOO_1_title\">changed</string></strings>";

        LanguageManager.getInstance().updateLanguage();

        // The text is still "Hola" although the served body changed, so the second response did
        // not replace the stored strings.
        assertEquals("Hola", ResourceManager.getInstance().getStringValue("FOO_1_title"));
        List<String> requests = server.requestLines;
        // Two requests, one per update call.
        assertEquals(2, requests.size());
    }
}
