/*
 * Hosts the mobile money screens: a report page, an input page and a confirmation page, swapped
 * into one container. Back moves from confirm to input, then to report, then out. onCreate gets
 * the TransferController singleton, gives it the two connection holders, and replaces the static
 * TransferState and TransferData that fragments share. It then shows the report page, registers
 * the dialpad and splash receivers, starts loading transfer details and shows the info text. The
 * transfer receiver is registered only between onResume and onPause; the other two stay registered
 * until onDestroy, which also closes the controller. The show methods record previous and current
 * page tags that MoneyTransferInputFragment reads when it is created.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {
    /**
     * Static, so fragments and tasks reach the controller through the class. Each onCreate assigns
     * it and each onDestroy closes it.
     */
    public static TransferController mobileMoney;
    public static TransferState transferState;
    public static TransferData transferData;
    public static boolean isActive = false;
    /**
     * Holds the page shown before the current one, or "" before the first switch.
     * MoneyTransferInputFragment reads it to choose between clearing its form and restoring it.
     */
    public String previousFragmentTag;
    public String currentFragmentTag;
    /**
     * These three fields are saved spinner positions that the input page restores in confirm mode.
     * showReportFragment resets them to 0.
     */
    public int countryIndex;
    public int transactionTypeIndex;
    public int accountTypeIndex;
    /**
     * Holds CountryInfo items. The input page builds its country names from this list in order and
     * maps a spinner position back to a country id.
     */
    public ArrayList services;
    FragmentTransaction fragmentTransaction;
    Handler handler;
    AlertDialog.Builder messageDialog;
    AlertDialog.Builder confirmDialog;
    private MoneyTransferReportFragment reportFragment;
    MoneyTransferInputFragment inputFragment;
    private MoneyTransferConfirmationFragment confirmFragment;
    private BroadcastReceiver transferReceiver;
    private SecondaryConnectionHolder secondaryHolder;
    private PrimaryConnectionHolder primaryHolder;
    private BroadcastReceiver dialpadReceiver;
    BroadcastReceiver splashReceiver;

    /**
     * Receivers and connection holders are built once so that the same objects are registered and later
     * unregistered.
     */
    public MoneyTransferActivity() {
        this.previousFragmentTag = "";
        this.currentFragmentTag = "";
        this.transferReceiver = new TransferReceiver(this);
        this.secondaryHolder = new SecondaryConnectionHolder(this);
        this.primaryHolder = new PrimaryConnectionHolder(this);
        this.dialpadReceiver = new DialpadReceiver(this);
        this.splashReceiver = new SplashReceiver(this);
    }

    static void showMessageDialog(MoneyTransferActivity activity, String message) {
        // The builder is kept in a field; the positive button goes to MessageDialogListener.
        activity.messageDialog = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new MessageDialogListener(activity));
        activity.messageDialog.show();
    }

    static void showConfirmDialog(MoneyTransferActivity activity, String message, boolean reconnect) {
        activity.confirmDialog = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new ConfirmDialogListener(activity, reconnect));
        // Not cancelable, so the positive button, which passes reconnect on to its listener, is
        // the only way to dismiss the dialog.
        activity.confirmDialog.setCancelable(false);
        activity.confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mobileMoney = TransferController.getInstance(this);
        mobileMoney.setConnectionHolders(this.primaryHolder, this.secondaryHolder);
        // The static state is replaced each time, so values left by an earlier instance of this
        // activity are not carried over.
        transferState = new TransferState();
        transferData = new TransferData();
        this.handler = new Handler();
        this.services = new ArrayList();
        this.setContentView(R.layout.money_transfer_container);
        this.reportFragment = new MoneyTransferReportFragment();
        this.inputFragment = new MoneyTransferInputFragment();
        this.confirmFragment = new MoneyTransferConfirmationFragment();
        // The report page comes first; this call also zeroes the three saved indexes.
        this.showReportFragment();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.splashReceiver, new IntentFilter("splash_intent"));
        // Uses the parameters stored statically by the dialer GUI. The task receives a placeholder
        // "" argument.
        this.fetchTransferDetails(ITelMobileDialerGUI.moneyTransferParams);
        this.showInfo(SIPProvider.infoText);
        // The indicator is hidden but keeps its layout space.
        if (!SIPProvider.getStunInfo().VOIP) {
            this.findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("counrty_list_action");
        intentFilter.addAction("login_success_action");
        intentFilter.addAction("amount_action");
        intentFilter.addAction("money_transfer_action");
        // While the activity is paused, broadcasts with these four actions do not reach this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.transferReceiver, intentFilter);
        Log.v("LogMobileMoney", "onResume-Activity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MoneyTransferActivity.mobileMoney.close();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; that
        // exception is printed and ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.splashReceiver);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.transferReceiver);
            return;
        }
        catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            return;
        }
    }

    /**
     * The indexes are reset on every call, even when the page is already showing, so returning to
     * the report page discards remembered selections.
     */
    public final void showReportFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + this.reportFragment.isAdded());
        try {
            this.countryIndex = 0;
            this.transactionTypeIndex = 0;
            this.accountTypeIndex = 0;
            // When the page is already added, nothing changes and the tags keep their values, so
            // previousFragmentTag still names the page before the current one.
            if (!this.reportFragment.isAdded()) {
                this.previousFragmentTag = this.currentFragmentTag;
                this.currentFragmentTag = "MoneyTransferReportFragment";
                // replace removes whatever page fills the container, without the back stack. The
                // same fragment objects are reused, so their constructor-set fields persist. A
                // commit after the state is saved throws IllegalStateException, which the catch
                // below logs.
                this.fragmentTransaction = this.getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, this.reportFragment, "MoneyTransferReportFragment");
                this.fragmentTransaction.commit();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void showInputFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + this.inputFragment.isAdded());
        try {
            if (!this.inputFragment.isAdded()) {
                this.previousFragmentTag = this.currentFragmentTag;
                this.currentFragmentTag = "MoneyTransferInputFragment";
                this.fragmentTransaction = this.getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, this.inputFragment, "MoneyTransferInputFragment");
                this.fragmentTransaction.commit();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void showConfirmFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + this.confirmFragment.isAdded());
        try {
            if (!this.confirmFragment.isAdded()) {
                this.previousFragmentTag = this.currentFragmentTag;
                this.currentFragmentTag = "MoneyTransferConfirmFragment";
                this.fragmentTransaction = this.getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, this.confirmFragment, "MoneyTransferConfirmFragment");
                this.fragmentTransaction.commit();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void fetchTransferDetails(String[] params) {
        new FetchTransferDetailsTask(this, params).execute("");
    }

    public final void requestDialerLogin() {
        Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
        new DataLoadTask(this).execute();
    }

    @Override
    public void onBackPressed() {
        // Back is handled by hand and only for the visible page. If none of the three tagged pages
        // is visible, the press is ignored.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");
        if (fragment != null && fragment.isVisible()) {
            this.showInputFragment();
            return;
        }
        fragment = this.getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
        if (fragment != null && fragment.isVisible()) {
            this.showReportFragment();
            return;
        }
        fragment = this.getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
        if (fragment != null && fragment.isVisible()) {
            super.onBackPressed();
            return;
        }
    }

    public final void showInfo(String text) {
        ((TextView)this.findViewById(R.id.info)).setText(text);
    }

    public final void setRegistrationStatus(boolean registered) {
        // True shows the active drawable and false the inactive one.
        this.findViewById(R.id.registration_status).setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
    }
}
