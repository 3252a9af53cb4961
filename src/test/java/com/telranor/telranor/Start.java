package com.telranor.telranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the application, then the manifest's launcher activity,
 * brought to resumed; prints what the screen shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " (resumed)");
        System.out.println(describe(activity.getWindow().getDecorView(), ""));
    }

    /**
     * The shown views, one a line: their texts or descriptions, the toolbar's title and the page of each web view.
     */
    static String describe(View view, String indent) {
        // a closed drawer is shown too: its side menu is there, out of sight
        boolean inDrawer = view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0;
        if (view.getVisibility() != View.VISIBLE && !inDrawer) {
            return "";
        }
        StringBuilder text = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                text.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            text.append(" title=\"").append(((Toolbar) view).getTitle()).append('"');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof WebView) {
            text.append(" page=").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view.getContentDescription() != null) {
            text.append(" \"").append(view.getContentDescription()).append('"');
        }
        if (inDrawer) {
            text.append(" (side menu, ").append(((DrawerLayout) view.getParent()).isDrawerOpen(view) ? "open)" : "closed)");
        }
        text.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return text.toString();
    }
}
