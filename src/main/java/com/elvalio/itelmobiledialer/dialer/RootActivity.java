package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

/**
 * The main screen: a tab bar over embedded screens (dialpad, call log, contacts, messages, More).
 * Each tab's screen runs inside this group, so its getParent() is this activity. A tab can show one
 * more screen over its own (Settings over More) until returnToRoot().
 */
public class RootActivity extends ActivityGroup {

    /** Set by DialerService.onDestroy; the service is started again when this screen resumes. */
    public static boolean dialerServiceStopped;

    /** Each tab's own screen, in tab order. */
    private final ArrayList<Intent> tabScreens = new ArrayList<Intent>();
    /** The screen each tab shows now: its own, or one opened over it. */
    private final ArrayList<Intent> shownScreens = new ArrayList<Intent>();
    private LinearLayout tabBar;
    private FrameLayout content;
    int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);
        tabBar = (LinearLayout) findViewById(R.id.root_tabs);
        content = (FrameLayout) findViewById(R.id.root_content);

        // A line a tab; the dialpad is tab 0, the one shown first.
        addTab(R.string.tab_dialpad, R.drawable.tab_dialpad, ITelMobileDialerGUI.class);
        addTab(R.string.tab_calllog, R.drawable.tab_calllog, com.elvalio.itelmobiledialer.calllog.CallLogActivity.class);
        addTab(R.string.tab_contacts, R.drawable.tab_contacts, com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity.class);
        addTab(R.string.tab_messages, R.drawable.tab_messages, com.elvalio.itelmobiledialer.ims.IMSFragmentActivity.class);
        addTab(R.string.tab_more, R.drawable.tab_more, MorePageActivity.class);

        // Settings relaunches this screen in a new process, without the splash: the service must run.
        startService(new Intent(this, DialerService.class));
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialerServiceStopped) {
            dialerServiceStopped = false;
            startService(new Intent(this, DialerService.class));
        }
    }

    private void addTab(int label, int icon, Class<?> screen) {
        Intent intent = new Intent(this, screen);
        tabScreens.add(intent);
        shownScreens.add(intent);
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.root_tab, tabBar, false);
        tab.setText(label);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        tab.setOnClickListener(new TabClickListener(this, tabScreens.size() - 1));
        tabBar.addView(tab);
    }

    private static String screenId(int tab, Intent screen) {
        return tab + ":" + screen.getComponent().getClassName();
    }

    /** Shows the tab's current screen, starting it embedded when it does not run yet. */
    final void showTab(int tab) {
        currentTab = tab;
        Intent screen = shownScreens.get(tab);
        View view = getLocalActivityManager().startActivity(screenId(tab, screen), screen).getDecorView();
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus inside the screen, so its keys (Back) reach it first, as in a TabHost.
        view.setFocusableInTouchMode(true);
        ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        view.requestFocus();
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == tab);
        }
    }

    /** Shows a screen over the current tab's own one (More opens Settings this way). */
    public final void openInTab(Intent screen) {
        shownScreens.set(currentTab, screen);
        showTab(currentTab);
    }

    /** Closes the screen opened over the current tab, if any, and shows the tab's own screen. */
    public final void returnToRoot() {
        Intent shown = shownScreens.get(currentTab);
        if (shown != tabScreens.get(currentTab)) {
            getLocalActivityManager().destroyActivity(screenId(currentTab, shown), true);
            shownScreens.set(currentTab, tabScreens.get(currentTab));
        }
        showTab(currentTab);
    }

    /** A screen shown over the current tab finishes (Back there): the tab shows its own screen again. */
    @Override
    public void finishFromChild(Activity child) {
        if (shownScreens.get(currentTab) != tabScreens.get(currentTab)
                && child == getLocalActivityManager().getCurrentActivity()) {
            returnToRoot();
        } else {
            super.finishFromChild(child);
        }
    }

    /** Settings, shown over More, is done (saved or left): More shows again. */
    public final void refresh() {
        returnToRoot();
    }

    /** Back that a tab's screen did not use: other tabs go back to the dialpad, the dialpad leaves. */
    public final void handleBackPress() {
        if (currentTab != 0) {
            showTab(0);
        } else {
            finish();
        }
    }

    /** The messages screen's Back key; the same as handleBackPress. */
    public final void handleBackKey() {
        handleBackPress();
    }

    /** A call log entry was chosen: its number goes to the dialpad, which is shown. */
    public final void handleCallLogEntry(String number) {
        showTab(0);
        ((ITelMobileDialerGUI) getLocalActivityManager().getActivity(screenId(0, tabScreens.get(0))))
                .setNumber(number);
    }
}
