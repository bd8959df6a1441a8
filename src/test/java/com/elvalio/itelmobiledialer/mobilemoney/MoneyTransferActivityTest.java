/*
 * Exercises the money-transfer screen against a local OperatorServer whose money port is written
 * into the "MobileDialer" preferences, with the dialer login, before any activity opens. Results
 * reach the screen asynchronously, so await() idles the main looper until a condition holds or 5 s
 * pass. A transfer runs in order: the country list loads, the input form fills its spinners, the
 * quote appears on a confirm page, the password dialog accepts the password and a result dialog
 * leads to the report page. Other tests cover a refused quote, a refused login and the line format
 * helper.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {

    private OperatorServer server;
    private ActivityController<MoneyTransferActivity> controller;
    private MoneyTransferActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer(0, 0).start();
        // commit() writes synchronously, so the activity opened later reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("money_server", "127.0.0.1:" + server.getMoneyPort())
                .putString("username", "15550100000").putString("password", "PASSWORD_PLACEHOLDER").commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private static void await(String what, BooleanSupplier condition) {
        // Each pass idles the main looper so posted results are handled and yields to other
        // threads; after 5 s the assertion fails naming what was awaited.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the screen (dialer login, country list) and the form, then submits it. */
    private MoneyTransferInputFragment submit(String number, String amount, String notify) {
        open();
        // All three countries must have arrived before the new-transfer button is pressed.
        await("country list", () -> activity.services.size() == 3);
        activity.findViewById(R.id.new_transfer).performClick();
        MoneyTransferInputFragment form = activity.inputFragment;
        // The form is a fragment; it must be resumed and both spinners must hold their 2 entries
        // before the fields are filled.
        await("banks", () -> form.isResumed() && form.transactionTypeSpinner.getCount() == 2
                && form.accountTypeSpinner.getCount() == 2);
        form.transactionNumberField.setText(number);
        form.amountField.setText(amount);
        form.notificationNumberField.setText(notify);
        activity.findViewById(R.id.submit_button).performClick();
        return form;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void transferIsQuotedConfirmedWithPasswordAndDone() {
        submit("8801712345678", "25", "8801711111111");
        await("confirm page", () -> activity.findViewById(R.id.confirm_button) != null);
        assertEquals("Bangladesh", text(R.id.country_name));
        assertEquals("bKash", text(R.id.transaction_type));
        assertEquals("8801712345678", text(R.id.transaction_number));
        assertEquals("Amount (USD)", text(R.id.amount_label));
        // The 25 sent costs 25.30 in total, and the result's balance of 74.70 is the 100.00
        // reported in the refusal test less those 25.30.
        assertEquals("25.30 USD", text(R.id.total_cost));
        assertEquals("0.05 USD", text(R.id.sms_cost));

        activity.findViewById(R.id.confirm_button).performClick();
        MoneyTransferConfirmationFragment page = (MoneyTransferConfirmationFragment)
                activity.getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");
        page.passwordField.setText("wrong");
        page.passwordDialog.findViewById(R.id.ok_button).performClick();
        // A wrong password is answered in the dialog's error view.
        assertEquals(activity.getString(R.string.password_is_not_correct), page.errorMessageView.getText().toString());

        page.passwordField.setText("PASSWORD_PLACEHOLDER");
        page.passwordDialog.findViewById(R.id.ok_button).performClick();
        // The processing dialog is the latest one while the transfer runs; any newer dialog is the
        // result.
        await("result", () -> ShadowAlertDialog.getLatestAlertDialog() != MoneyTransferConfirmationFragment.processingDialog);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transaction 1: 25 USD sent to 8801712345678 (bKash, Personal). Balance 74.70 USD.",
                shadowOf(result).getMessage().toString());
        // Confirming the result returns to the report page, recognised by its new-transfer button.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("report page", () -> activity.findViewById(R.id.new_transfer) != null);
    }

    @Test
    public void refusedQuoteShowsTheServersReasonOnTheForm() {
        // 500 exceeds the 100.00 balance the server reports, so the quote is refused with that
        // reason in a dialog.
        submit("8801712345678", "500", "");
        await("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != TransferController.progressDialog);
        assertEquals("Insufficient balance: 100.00 USD", 
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No confirm page appears after a refusal.
        assertTrue(activity.findViewById(R.id.confirm_button) == null);
    }

    @Test
    public void refusedDialerLoginClosesTheConnectionWithANotice() {
        // Overwrites the stored password so the dialer login is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("password", "other").commit();
        open();
        await("notice", () -> activity.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the connection is closed and the progress dialog is no longer showing.
        assertTrue(!MoneyTransferActivity.mobileMoney.isConnected() && !TransferController.progressDialog.isShowing());
    }

    @Test
    public void wireLinesKeepEmptyTrailingFieldsAndFlattenSeparators() {
        // The tab inside a field comes back as a space and the empty last field is still returned,
        // giving 4 fields.
        String line = TransferResultHandler.line("AMOUNT", "880", "a\tb", "");
        assertArrayEquals(new String[]{"AMOUNT", "880", "a b", ""}, TransferResultHandler.fields(line));
    }
}
