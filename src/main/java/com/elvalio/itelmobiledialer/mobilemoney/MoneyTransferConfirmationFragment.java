/*
 * Shows the summary of a pending money transfer, read from the static transferData and
 * transferState of MoneyTransferActivity, and builds the password dialog that confirms it. The
 * confirm button goes to ConfirmButtonListener, which opens that dialog; its OK button goes to
 * PasswordSubmitListener, which checks the password and starts the transfer. Those listeners and
 * ProcessingTimeoutRunnable work directly on the package-visible fields (dialog, password field,
 * error view, alert builder, handler), so onCreateView must have run before any of them fires.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

public final class MoneyTransferConfirmationFragment extends Fragment {
    /**
     * Static so that ProcessingTimeoutRunnable sees and dismisses the same processing dialog that
     * PasswordSubmitListener opens.
     */
    public static ProgressDialog processingDialog;
    private TextView smsCostView;
    private LinearLayout smsCostHolder;
    private TextView notificationNumberView;
    private LinearLayout notificationNumberHolder;
    private TextView confirmationMessageView;
    /**
     * Created in onCreateView on the UI thread, so runnables posted to it, such as the one-minute
     * processing timeout, run there.
     */
    Handler handler;
    private Context context;
    TextView errorMessageView;
    Dialog passwordDialog;
    private Button okButton;
    EditText passwordField;
    private TextView accountTypeView;
    private TextView countryNameView;
    private TextView totalCostView;
    private TextView transactionNumberView;
    private TextView amountLabelView;
    private TextView amountView;
    private TextView transactionTypeView;
    AlertDialog.Builder alertBuilder;
    private Button confirmButton;
    private Button backButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
        handler = new Handler();
        countryNameView = (TextView) rootView.findViewById(R.id.country_name);
        confirmationMessageView = (TextView) rootView.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionTypeView = (TextView) rootView.findViewById(R.id.transaction_type);
        accountTypeView = (TextView) rootView.findViewById(R.id.account_type);
        transactionNumberView = (TextView) rootView.findViewById(R.id.transaction_number);
        amountView = (TextView) rootView.findViewById(R.id.amount);
        totalCostView = (TextView) rootView.findViewById(R.id.total_cost);
        smsCostView = (TextView) rootView.findViewById(R.id.sms_cost);
        smsCostHolder = (LinearLayout) rootView.findViewById(R.id.sms_cost_holder);
        notificationNumberView = (TextView) rootView.findViewById(R.id.notification_number);
        notificationNumberHolder = (LinearLayout) rootView.findViewById(R.id.notification_number_holder);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmButtonListener(this));
        backButton = (Button) rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));
        // The password dialog is built once per view creation and only shown later by
        // ConfirmButtonListener; its error view, password field and OK button are looked up in the
        // dialog's own content, not in rootView.
        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);
        errorMessageView = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
        passwordField = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
        okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PasswordSubmitListener(this));
        amountLabelView = (TextView) rootView.findViewById(R.id.amount_label);
        transactionTypeView.setText(MoneyTransferActivity.transferData.transactionType);
        accountTypeView.setText(MoneyTransferActivity.transferData.accountType);
        transactionNumberView.setText(MoneyTransferActivity.transferData.accountNumber);
        amountView.setText(MoneyTransferActivity.transferData.amount);
        totalCostView.setText(MoneyTransferActivity.transferState.totalCost);
        // With an empty notification number both the number row and the SMS cost row are hidden;
        // the SMS cost is only shown alongside a notification number.
        if (MoneyTransferActivity.transferData.notificationNumber.length() > 0) {
            notificationNumberView.setText(MoneyTransferActivity.transferData.notificationNumber);
            smsCostView.setText(MoneyTransferActivity.transferState.smsCost);
        } else {
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }
        confirmationMessageView.setText(MoneyTransferActivity.transferState.message);
        countryNameView.setText(findCountryName(MoneyTransferActivity.transferData.countryId));
        // For example, an amount string "Amount" and a currency code "EUR" give the label "Amount
        // (EUR)".
        amountLabelView.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.mobileMoney.currency.code));
        context = getActivity();
        return rootView;
    }

    /**
     * Linear search of the hosting MoneyTransferActivity's services list for the CountryInfo whose
     * id, turned into a string, equals code; for example id 880 matches "880". Returns the first
     * match's name, or an empty string when no entry matches or the list is empty. The host
     * activity must be a MoneyTransferActivity or the cast fails.
     */
    private String findCountryName(String code) {
        String countryName;
        int counter = 0;
        do {
            // Running past the end of the list falls through to the empty-name exit below.
            if (counter < ((MoneyTransferActivity) getActivity()).services.size()) {
                if (("" + ((CountryInfo) ((MoneyTransferActivity) getActivity()).services.get(counter)).getId()).equals(code)) {
                    countryName = ((CountryInfo) ((MoneyTransferActivity) getActivity()).services.get(counter)).getName();
                    break;
                } else {
                    counter++;
                    continue;
                }
            }
            countryName = "";
            break;
        } while (true);
        return countryName;
    }
}
