/*
 * Debug console screen with a drawer menu of six entries, where each tap swaps the main content
 * pane to the fragment for that entry. Fragments are keyed by tag strings, and
 * getEmbraceConsoleFragment reuses a fragment the FragmentManager already holds under a tag before
 * creating a new one. Each lifecycle method calls the matching Activity hook by hand. Hooks named
 * _pre run before the super call, and those named _post run after it, so the application state
 * manager and gesture detector see this screen like any other activity.
 */
package io.embrace.android.whether;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import io.embrace.android.embracesdk.swazzle.callback.android.app.Activity;
import io.embrace.android.whether.ui.fragment.CrashEmbraceConsoleFragment;
import io.embrace.android.whether.ui.fragment.LogEmbraceConsoleFragment;
import io.embrace.android.whether.ui.fragment.MomentEmbraceConsoleFragment;
import io.embrace.android.whether.ui.fragment.NetworkEmbraceConsoleFragment;
import io.embrace.android.whether.ui.fragment.SessionEmbraceConsoleFragment;
import io.embrace.android.whether.ui.fragment.SettingsEmbraceConsoleFragment;

public class EmbraceConsoleActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "EmbraceConsoleActivity";

    private static final String FRAGMENT_TAG_CRASH = "fragment://" + TAG + "/crash";
    private static final String FRAGMENT_TAG_LOG = "fragment://" + TAG + "/log";
    private static final String FRAGMENT_TAG_MOMENT = "fragment://" + TAG + "/moment";
    private static final String FRAGMENT_TAG_SESSION = "fragment://" + TAG + "/session";
    private static final String FRAGMENT_TAG_NETWORK = "fragment://" + TAG + "/network";
    private static final String FRAGMENT_TAG_SETTINGS = "fragment://" + TAG + "/settings";

    /**
     * Set in onCreate and needed by onClick to close the drawer, so clicks must not arrive before
     * onCreate has run.
     */
    DrawerLayout rootLayout;
    ScrollView menuLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hook runs before super.onCreate, so the state manager is enabled before any fragment
        // is restored.
        Activity._preOnCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embrace_console);
        findViewById(R.id.crash_text).setOnClickListener(this);
        findViewById(R.id.log_text).setOnClickListener(this);
        findViewById(R.id.moment_text).setOnClickListener(this);
        findViewById(R.id.session_text).setOnClickListener(this);
        findViewById(R.id.network_text).setOnClickListener(this);
        findViewById(R.id.settings_text).setOnClickListener(this);

        rootLayout = (DrawerLayout) findViewById(R.id.root_layout);
        menuLayout = (ScrollView) findViewById(R.id.menu_layout);

        // The moment view is the first content shown. A recreated console gets back the pane
        // it showed from its saved state.
        if (savedInstanceState == null) {
            // Passing the tag to add lets later findFragmentByTag calls find this moment fragment
            // instead of building another.
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, getEmbraceConsoleFragment
                    (FRAGMENT_TAG_MOMENT), FRAGMENT_TAG_MOMENT).commit();
        }

    }

    @Override
    public void onStart() {
        Activity._preOnStart(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        Activity._preOnResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        Activity._preOnPause(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // super runs first and the hook after, matching the _post naming of the hook.
        super.onStop();
        Activity._postOnStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity._postOnDestroy(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch reaches the gesture detector before the view hierarchy, but only super
        // decides the return value, so the detector never consumes an event.
        Activity._preDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        // Stays null for any clicked view whose id is not in the switch, so such clicks change
        // nothing.
        String fragmentTag = null;
        final FragmentManager fm = getSupportFragmentManager();
        switch (id) {
            case R.id.crash_text:
                fragmentTag = FRAGMENT_TAG_CRASH;
                break;
            case R.id.log_text:
                fragmentTag = FRAGMENT_TAG_LOG;
                break;
            case R.id.moment_text:
                fragmentTag = FRAGMENT_TAG_MOMENT;
                break;
            case R.id.session_text:
                fragmentTag = FRAGMENT_TAG_SESSION;
                break;
            case R.id.network_text:
                fragmentTag = FRAGMENT_TAG_NETWORK;
                break;
            case R.id.settings_text:
                fragmentTag = FRAGMENT_TAG_SETTINGS;
                break;

        }

        if (fragmentTag != null) {
            // replace puts the chosen fragment in the content container. If the chosen entry is
            // the pane already shown, getEmbraceConsoleFragment hands back that same attached
            // instance.
            fm.beginTransaction().replace(R.id.content_layout, getEmbraceConsoleFragment(fragmentTag), fragmentTag)
                    .commit();
            // The drawer closes only when a pane was chosen.
            rootLayout.closeDrawer(menuLayout);
        }
    }

    /**
     * With FRAGMENT_TAG_LOG, if no fragment is held under that tag, a new
     * LogEmbraceConsoleFragment is returned. If the log pane is currently added, the same instance
     * comes back. The caller, not this method, attaches the result under the tag.
     */
    Fragment getEmbraceConsoleFragment(String fragmentTag) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;

        switch (fragmentTag) {
            case FRAGMENT_TAG_CRASH:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_CRASH);
                if (fragment == null) {
                    fragment = new CrashEmbraceConsoleFragment();
                }
                break;
            case FRAGMENT_TAG_LOG:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_LOG);
                if (fragment == null) {
                    fragment = new LogEmbraceConsoleFragment();
                }
                break;
            case FRAGMENT_TAG_MOMENT:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_MOMENT);
                if (fragment == null) {
                    fragment = new MomentEmbraceConsoleFragment();
                }
                break;
            case FRAGMENT_TAG_SESSION:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_SESSION);
                if (fragment == null) {
                    fragment = new SessionEmbraceConsoleFragment();
                }
                break;
            case FRAGMENT_TAG_NETWORK:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_NETWORK);
                if (fragment == null) {
                    fragment = new NetworkEmbraceConsoleFragment();
                }
                break;
            case FRAGMENT_TAG_SETTINGS:
                fragment = fm.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
                if (fragment == null) {
                    fragment = new SettingsEmbraceConsoleFragment();
                }
                break;
            default:
                // onClick passes only the six tag constants, so this branch is reached only
                // through some other caller with an unknown tag.
                throw new IllegalArgumentException("Unknown fragment tag: " + fragmentTag);
        }
        return fragment;
    }
}
