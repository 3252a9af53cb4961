/*
 * Drives the side-menu activity under Robolectric and checks what its web pages can make the
 * native shell do: fade the splash, open and lock the drawer, fill the toolbar with actions,
 * search, show loaders and the comment box, and push another activity. Each test starts the
 * activity through start, plays messages into a page with event or send, then reads either the
 * resulting views or the messages the page got back through received, lastData and eventReceived.
 * The controller field holds the running activity so close can tear it down after each test.
 * settle runs the drawer's animation between a message and the checks on the drawer.
 */
package com.telranor.telranor;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.activities.SlideshowActivity;
import com.telranor.telranor.util.ProfileMenuItem;
import com.telranor.telranor.util.SearchAreaMenuItem;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web shell's jobs from the launcher, driving the pages through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class CobaltShellTest {

    /**
     * Set by start; close pauses, stops and destroys it after each test and skips it while it is
     * still null.
     */
    private ActivityController<DefaultWithSideMenuActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Lets the drawer's slide run: it moves on each frame drawn.
     */
    private void settle() {
        // A 1×1 bitmap is enough, because the frames are drawn only so the drawer's slide advances
        // and are never looked at.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // 30 frames of 20 ms each give the slide 600 ms of main-looper time before isDrawerOpen is
        // read.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            controller.get().getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * The data of the last message the page got.
     */
    private static JSONObject lastData(CobaltFragment page) throws Exception {
        // The last element of the list is the newest message, and its data object holds the action
        // and name the tests check; with an empty list, get(-1) throws instead.
        return received(page).get(received(page).size() - 1).getJSONObject("data");
    }

    /**
     * Keeps the controller in the field so close can finish this activity.
     */
    private DefaultWithSideMenuActivity start() {
        controller = launchLoaded();
        return controller.get();
    }

    @Test
    public void startShowsSplashToolbarMenuAndStartPageThenFadesTheSplash() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        // The content page and the side menu each load their own page from www/common; only the
        // end of the URL is compared.
        assertTrue(shadowOf(webView(content(activity))).getLastLoadedUrl().endsWith("www/common/index.html"));
        assertTrue(shadowOf(webView(sideMenu(activity))).getLastLoadedUrl().endsWith("www/common/sidemenu.html"));
        assertEquals("Telranor", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(activity.getSupportActionBar());
        View splash = activity.findViewById(R.id.rl_splashscreen);
        // The splash stays up until the content page reports that it has loaded.
        assertEquals(View.VISIBLE, splash.getVisibility());

        event(content(activity), "pageContentLoaded", null, null);
        // Two seconds of main-looper time cover the splash's fade after pageContentLoaded, and the
        // first-launch flag has been cleared by then.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertFalse(TelranorApplication.getFirstLaunch());
    }

    @Test
    public void sideMenuOpensClosesTogglesAndLocks() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        CobaltFragment page = content(activity);

        event(page, "sidemenu:show", null, null);
        // Each show, hide or toggle is followed by settle, because the drawer only reports open or
        // closed once its slide has been drawn to the end.
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back closes an open drawer rather than leaving the activity.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        event(page, "sidemenu:toggle", null, null);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        event(page, "sidemenu:hide", null, null);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        event(page, "sidemenu:disable", null, null);
        // disable and enable change only the lock mode, so no settle is needed before reading it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        event(page, "sidemenu:enable", null, null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void toolbarButtonTogglesTheSideMenuAndIsBackWhileABackActionShows() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With no back action, the navigation icon is the arrow drawable and the home item opens
        // the drawer.
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Closes the drawer again so the bars message below starts from a closed drawer.
        activity.onBackPressed();
        settle();

        CobaltFragment page = content(activity);
        // A visible action of componentType back turns home into the up arrow and locks the drawer
        // closed, so the same home click now reaches the page as actionPressed with the action's
        // name instead of toggling the menu.
        send(page, "{type:'ui', control:'bars', data:{action:'setBars', bars:{actions:[{name:'previous', componentType:'back', visible:true}]}}}");
        assertEquals(R.drawable.up_arrow, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        JSONObject pressed = lastData(page);
        assertEquals("actionPressed", pressed.getString("action"));
        assertEquals("previous", pressed.getString("name"));
    }

    @Test
    public void sideMenuSwitchShowsThePageWithItsDataAndReusesItByName() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        CobaltFragment startPage = content(activity);
        CobaltFragment menu = sideMenu(activity);
        // The switch payload gives the page to load, the name it is kept under, its controller and
        // the data it gets in onPageShown.
        String news = "{page:'news.html', name:'news', controller:'root', data:{tab:2}}";

        event(menu, "sidemenu:switch", news, null);
        CobaltFragment shown = content(activity);
        assertEquals("news.html", shown.getArguments().getString("page"));
        loaded(shown);
        // Once the new page has loaded, the switch's data reaches it, so tab 2 comes back in
        // onPageShown.
        assertEquals(2, eventReceived(shown, "onPageShown").getInt("tab"));

        // Home brings back the start page, kept as "public"
        event(menu, "sidemenu:switch", "{page:'index.html', name:'public', controller:'root', data:{}}", null);
        // Switching by name gives back the very same fragment object, checked with assertSame, not
        // a fresh copy.
        assertSame(startPage, content(activity));
        event(menu, "sidemenu:switch", news, null);
        assertSame(shown, content(activity));

        // a switch without its data is a mistake the page makes: nothing changes
        event(menu, "sidemenu:switch", "{page:'other.html', name:'other', controller:'root'}", null);
        assertSame(shown, content(activity));
    }

    @Test
    public void barsShowActionsProfileSearchImportantButtonAndBack() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        CobaltFragment page = content(activity);
        // Five actions: profile and search in the top bar, an important button, a plain action
        // with a title and icon, and a back action.
        String bars = "{type:'ui', control:'bars', data:{action:'setBars', bars:{title:'Home', color:'#FFF', visible:{top:true, bottom:true},"
                + " actions:[{name:'profile', componentType:'profile', url_thumb:'http://127.0.0.1:1/a.png', position:'top'},"
                + " {name:'search', componentType:'input', position:'top', placeholderText:'Find'},"
                + " {name:'add', componentType:'importantButton', icon:'up_arrow', color:'#00FF0080'},"
                + " {name:'share', title:'Share', icon:'ic_cancel', position:'top'},"
                + " {name:'back', componentType:'back', visible:true}]}}}";
        send(page, bars);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Home", toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        // The three menu items are profile, search and share; the important button and the back
        // action are not menu items.
        assertEquals(3, menu.size());
        assertTrue(menu.getItem(0).getActionView() instanceof ProfileMenuItem);
        assertTrue(menu.getItem(1).getActionView() instanceof SearchAreaMenuItem);

        // the important button is over the visible bottom bar, in its colour (RRGGBBAA); a tap sends actionPressed
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_important_btn).getVisibility());
        idle();
        // '#00FF0080' read as RRGGBBAA is green with alpha 0x80, which as an ARGB int is
        // 0x8000FF00.
        assertEquals(0x8000FF00, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.background_rectangle).getBackground()).getColor());
        activity.findViewById(R.id.internal_circle).performClick();
        idle();
        JSONObject pressed = lastData(page);
        assertEquals("actionPressed", pressed.getString("action"));
        assertEquals("add", pressed.getString("name"));

        // a plain action pressed
        shadowOf(activity).clickMenuItem(4);
        idle();
        assertEquals("share", lastData(page).getString("name"));

        // the back action locks the drawer; header::previous hidden unlocks it
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The back action is addressed as header::previous, not by its name back; hiding it
        // unlocks the drawer.
        send(page, "{type:'ui', control:'bars', data:{action:'setActionVisibility', name:'header::previous', visible:false}}");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        send(page, "{type:'ui', control:'bars', data:{action:'setActionVisibility', name:'share', visible:false}}");
        assertFalse(toolbar.getMenu().findItem(4).isVisible());

        // colours the button cannot read leave it in the bars' themed colour and its layout's
        send(page, "{type:'ui', control:'bars', data:{action:'setBars', bars:{visible:{bottom:true}, actions:[{name:'add', componentType:'importantButton', icon:'up_arrow', color:'green', backgroundColor:'blue'}]}}}");
        idle();
        assertEquals(org.cobaltians.cobalt.Cobalt.getInstance(activity).getThemedBarIconColor(activity),
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.background_rectangle).getBackground()).getColor());
    }

    @Test
    public void searchActionSendsSubmitAndChangedAfterADelay() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        CobaltFragment page = content(activity);
        send(page, "{type:'ui', control:'bars', data:{action:'setBars', bars:{actions:[{name:'search', componentType:'input', position:'top'}]}}}");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Search is the bar's only menu item, so its action view is at index 0.
        SearchAreaMenuItem search = (SearchAreaMenuItem) toolbar.getMenu().getItem(0).getActionView();

        search.onQueryTextChange("a");
        search.onQueryTextChange("ab");
        // After the change delay has passed, the last message holds the latest text, ab, not the
        // earlier a.
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        JSONObject changed = lastData(page);
        assertEquals("changed", changed.getString("action"));
        assertEquals("ab", changed.getString("data"));

        // typed and sent at once: the submit is the last word
        search.onQueryTextChange("abc");
        // A submit right after a change stays the last message, with the action's name and the
        // text, even once the change's delay has run.
        search.onQueryTextSubmit("abc");
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        JSONObject submit = lastData(page);
        assertEquals("submit", submit.getString("action"));
        assertEquals("search", submit.getString("name"));
        assertEquals("abc", submit.getString("data"));
    }

    @Test
    public void loadersShowAndHide() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        CobaltFragment page = content(activity);
        // Each loader has its own message; the blocking one also makes the window ignore touches
        // through FLAG_NOT_TOUCHABLE.
        event(page, "wsloader:setVisible", "{visible:true}", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_service_progress_bar).getVisibility());
        event(page, "wsblockingloader:setVisible", "{visible:true}", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ws_blocking_loader).getVisibility());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // An empty object hides the blocking loader as well, so a missing visible counts as false.
        event(page, "wsblockingloader:setVisible", "{}", null);
        event(page, "wsloader:setVisible", "{visible:false}", null);
        assertEquals(View.GONE, activity.findViewById(R.id.ws_blocking_loader).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, activity.findViewById(R.id.web_service_progress_bar).getVisibility());
    }

    @Test
    public void commentBoxShowsSubmitsClearsAndHides() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        CobaltFragment page = content(activity);
        event(page, "commentBox:show", "{placeholderText:'Say it', submitText:'Post'}", null);
        // The comment box is looked up in the page fragment's own view, not the activity's.
        View box = page.getView().findViewById(R.id.footer_comment_box);
        EditText text = page.getView().findViewById(R.id.edit_text_comment);
        Button submit = page.getView().findViewById(R.id.button_submit);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Say it", text.getHint().toString());
        assertEquals("Post", submit.getText().toString());

        text.setText("Nice photos");
        submit.performClick();
        idle();
        // The click sends commentBox:submit back to the page with the typed text.
        assertEquals("Nice photos", eventReceived(page, "commentBox:submit").getString("text"));

        event(page, "commentBox:clear", null, null);
        assertEquals("", text.getText().toString());
        event(page, "commentBox:hide", null, null);
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void navigationStartsTheControllersActivityWithItsPageAndDataAndPopFinishes() throws Exception {
        DefaultWithSideMenuActivity activity = start();
        // A push names a controller, here slideshow, which selects the activity to start; the page
        // travels in the extras bundle and the data as a JSON string extra.
        send(content(activity), "{type:'navigation', data:{action:'push', data:{controller:'slideshow', page:'album.html', data:{album:7}}}}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("album.html", started.getBundleExtra("extras").getString("page"));
        assertEquals(7, new JSONObject(started.getStringExtra("data")).getInt("album"));

        // Builds the slideshow from the intent that was started, so its page and data come from
        // the extras just checked.
        ActivityController<SlideshowActivity> slideshow = org.robolectric.Robolectric.buildActivity(SlideshowActivity.class, started).setup();
        idle();
        CobaltFragment page = content(slideshow.get());
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().endsWith("album.html"));
        loaded(page);
        assertEquals(7, eventReceived(page, "onPageShown").getInt("album"));
        send(page, "{type:'navigation', data:{action:'pop'}}");
        // pop finishes the slideshow; it is destroyed here because close only tears down the first
        // controller.
        assertTrue(slideshow.get().isFinishing());
        slideshow.pause().stop().destroy();
    }
}
