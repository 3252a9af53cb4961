package com.telranor.telranor.activities;

import com.telranor.telranor.fragments.SlideShowFragment;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for Slideshow.
 */
public class SlideshowActivity extends AbstractActivity {

    @SuppressWarnings("unused")
    static final String TAG = "SlideshowActivity";

    @Override
    protected CobaltFragment getFragment() {
        // Builds the page for the "root" controller with "index.html" as its page.
        return Cobalt.getInstance(this).getFragmentForController(SlideShowFragment.class, "root", "index.html");
    }

    /**
     * Callback to process native action for SlideShowFragment.
     *
     * @param name name of the native action
     */
    @Override
    public void onPressed(String name) {
        // When the slideshow is displayed, the pressed action is forwarded to its page
        // together with the id of the current photo.
        CobaltFragment fragment = (CobaltFragment) getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        // Only the slideshow fragment receives the photo id. Every other fragment falls back to
        // the default handling.
        if (fragment instanceof SlideShowFragment) {
            int id = ((SlideShowFragment) fragment).getCurrentPhotoId();
            JSONObject message = new JSONObject();
            JSONObject action = new JSONObject();
            JSONObject data = new JSONObject();

            // The message is sent as {type:"ui", control:"bars", data:{action:"actionPressed",
            // name, data:{photo_id}}}. If any put fails, nothing is sent.
            try {
                message.put("type", "ui");
                message.put("control", "bars");
                action.put("action", "actionPressed");
                action.put("name", name);
                data.put("photo_id", id);
                action.put("data", data);
                message.put("data", action);
                fragment.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onPressed(name);
        }
    }

}
