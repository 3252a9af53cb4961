/*
 * Checks the static listener list of GCMRegistrationIntentService by running the service's intent
 * handling directly through Robolectric. It also checks how TelranorGCMListenerService maps an
 * action to a notification id, calling its getNotificationId by reflection.
 */
package fr.obdelor.gcm;

import android.content.Intent;

import com.telranor.telranor.notifications.TelranorGCMListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrationIntentServiceTest {

    @Test
    public void eachListenerHearsOnceWithTheRequestCodeUntilRemoved() {
        List<String> heard = new ArrayList<>();
        GCMRegistrationListener listener = (token, requestCode) -> heard.add(token + " " + requestCode);
        GCMRegistrationIntentService.addRegistrationListener(listener);
        // The same listener is added twice, yet each run is heard once, so the list holds it only
        // once.
        GCMRegistrationIntentService.addRegistrationListener(listener);
        Robolectric.buildIntentService(GCMRegistrationIntentService.class,
                new Intent().putExtra(GCMRegistrationIntentService.REQUEST_CODE, 5)).create().handleIntent();
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        assertEquals(2, heard.size());
        assertTrue(heard.get(0).endsWith(" 5"));
        assertTrue(heard.get(1).endsWith(" -1"));
        // Both runs hand over the same token, the text before the space.
        assertEquals(heard.get(0).split(" ")[0], heard.get(1).split(" ")[0]);

        // After removal, a further run reaches nobody.
        GCMRegistrationIntentService.removeRegistrationListener(listener);
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        assertEquals(2, heard.size());
    }

    @Test
    public void notificationIdsFollowTheAction() throws Exception {
        TelranorGCMListenerService service = Robolectric.setupService(TelranorGCMListenerService.class);
        String[] actions = {"showAlbum", "feedUser", "showMessage", "createMessage", "receivedNotifications", "other"};
        // The expected id for each action, in order; both an unknown action and a missing one give
        // 0.
        int[] ids = {2, 3, 4, 5, 6, 0};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(ids[i], (int) org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "getNotificationId",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject().put("action", actions[i]))));
        }
        assertEquals(0, (int) org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "getNotificationId",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject())));
    }
}
