/*
 * Hosts the messaging screen: a ViewPager with three fragments (message history, group messages,
 * status) and a tab strip kept in step with it. onClick handles tab taps and the delete and
 * create-new buttons. The create button starts the people picker with request 1001, and
 * onActivityResult turns its result into a SendMessageActivity launch. Back-key handling and
 * returning to root are passed to the parent activity, which must be a RootActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    ArrayList fragments = new ArrayList();
    TextView messagesTab, groupMessagesTab, statusTab;
    Button     deleteLogButton, createNewButton;

    /**
     * The fragments are kept in fields as well as in the list, so onClick can call their selection
     * methods directly.
     */
    ImsHistoryFragment messagesFragment = null;
    GroupMessagesFragment groupMessagesFragment = null;
    private StatusChangeFragment statusFragment = null;

    /**
     * These static helpers show or hide both action buttons together and take the activity
     * explicitly.
     */
    static void showActionButtons(IMSFragmentActivity activity) {
        activity.deleteLogButton.setVisibility(View.VISIBLE);
        activity.createNewButton.setVisibility(View.VISIBLE);
    }

    static void hideActionButtons(IMSFragmentActivity activity) {
        activity.deleteLogButton.setVisibility(View.GONE);
        activity.createNewButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_main_layout);

        messagesTab         =   (TextView) findViewById(R.id.messages);
        groupMessagesTab    =   (TextView) findViewById(R.id.group_messages);
        statusTab           =   (TextView) findViewById(R.id.status);
        deleteLogButton     =   (Button) findViewById(R.id.delete_ims_log);
        createNewButton     =   (Button) findViewById(R.id.create_new_button);

        viewPager           =   (ViewPager) findViewById(R.id.viewPager);
        // The order in which fragments are added fixes the page indexes used throughout: 0 is
        // history, 1 is group messages, 2 is status.
        messagesFragment = new ImsHistoryFragment();
        fragments.add(messagesFragment);
        groupMessagesFragment = new GroupMessagesFragment();
        fragments.add(groupMessagesFragment);
        statusFragment = new StatusChangeFragment();
        fragments.add(statusFragment);

        pagerAdapter        =   new ImsPagerAdapter(getSupportFragmentManager(),              fragments);

        viewPager.setAdapter(pagerAdapter);

        // Page 0 is selected at start, so only the left tab gets the selected background and white
        // text here.
        viewPager.setCurrentItem(0);

        messagesTab   .setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
        messagesTab.setTextColor(getResources().getColor(android.R.color.white));

        //// Listener when user swipes through      viewPager
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
    }

    @Override
    protected void onResume() {
        com.elvalio.itelmobiledialer.util.AppVisibilityTracker.activityResumed();
        super.onResume();
    }

    /**
     * Each tab case sets all three tab backgrounds and text colors: the chosen tab gets its
     * _selected drawable and white text, the others black. It then moves the pager to that tab's
     * index. Swipes are tracked separately by TabPageChangeListener.
     */
    public void onClick(View v) {
        int viewid = v.getId();
        Log.v("Tab id", viewid + "");
        switch (viewid) {
            case R.id.messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                messagesTab.setTextColor(getResources().getColor(android.R.color.white));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.black));
                statusTab.setTextColor(getResources().getColor(android.R.color.black));
                viewPager.setCurrentItem(0);
                break;

            case R.id.group_messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                messagesTab.setTextColor(getResources().getColor(android.R.color.black));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.white));
                statusTab.setTextColor(getResources().getColor(android.R.color.black));
                viewPager.setCurrentItem(1);
                break;
            case R.id.status:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                messagesTab.setTextColor(getResources().getColor(android.R.color.black));
                groupMessagesTab.setTextColor(getResources().getColor(android.R.color.black));
                statusTab.setTextColor(getResources().getColor(android.R.color.white));
                viewPager.setCurrentItem(2);
                break;
            case R.id.delete_ims_log:
                // The delete button acts per page: page 0 toggles selection in the history list,
                // page 1 only enables it in group messages, and page 2 does nothing.
                int currentTab                  =   viewPager.getCurrentItem();
                if (currentTab == 0)
                    messagesFragment.toggleSelectionMode();
                else if (currentTab == 1)
                    groupMessagesFragment.enableSelectionMode();
                break;
            case R.id.create_new_button:
                Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
                intent.putExtra("showgroupname", true);
                startActivityForResult(intent, 1001);
                break;
        }
    }


    /**
     * Back is consumed and forwarded to the parent RootActivity; every other key returns false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnvalue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((com.elvalio.itelmobiledialer.dialer.RootActivity) getParent()).handleBackKey();
            returnvalue = true;
        }
        return returnvalue;
    }

    /**
     * Works only when this activity runs inside a RootActivity parent; the cast fails otherwise.
     */
    public final void returnToRootActivity() {
        ((com.elvalio.itelmobiledialer.dialer.RootActivity) getParent()).returnToRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                ArrayList selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + String.valueOf(selectedNumbers));
                Intent i = new Intent(this, SendMessageActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // One number opens a single conversation through the "number" extra, so ["100"]
                // sends number "100". Any other count, zero included, sends the array with the
                // group name and create_group true, so ["100","200"] starts a group.
                if (selectedNumbers.size() == 1) {
                    i.putExtra("number", (String) selectedNumbers.get(0));
                } else {
                    i.putExtra("selectednumbers", (String[]) selectedNumbers.toArray(new String[selectedNumbers
                            .size()]));
                    i.putExtra("groupname", groupName);
                    i.putExtra("create_group", true);
                }
                startActivity(i);
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled picker only shows a toast; other result codes for request 1001 are
                // ignored.
                Toast.makeText(this, R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go to the superclass, which in FragmentActivity routes results
            // for requests that fragments started.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
