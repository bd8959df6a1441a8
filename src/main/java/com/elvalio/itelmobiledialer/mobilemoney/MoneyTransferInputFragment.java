/*
 * The input page where the user picks a country, transaction type and account type and enters
 * numbers and an amount. Country names come from the activity's services list. Picking a country
 * stores its id and runs a CountrySelectionTask. Transaction types and account types come from the
 * controller's serviceData; each service type has an account-type list at the same index. Arriving
 * from the report page clears the form, while arriving from the confirmation page restores the
 * positions saved on the activity. storeTransferData copies the choices into the shared static
 * TransferData. Contact pickers return numbers through onActivityResult, stripped to digits.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public final class MoneyTransferInputFragment extends Fragment {
    /**
     * Volatile, so a write from one thread is seen by others without extra locking.
     */
    public static volatile boolean inProgress = false;
    public static ProgressDialog progressDialog;
    ArrayList transactionTypeNames;
    ArrayList serviceTypes;
    ArrayList accountTypeLists;
    TextView amountLabel;
    ArrayAdapter countryAdapter;
    int pendingIndex;
    int pendingCountryIndex;
    EditText transactionNumberField;
    EditText amountField;
    EditText notificationNumberField;
    Spinner countrySpinner;
    Spinner transactionTypeSpinner;
    Spinner accountTypeSpinner;
    String previousFragmentTag;
    private BroadcastReceiver dialerReceiver;
    AlertDialog.Builder messageDialog;
    private ScrollView inputHolder;
    LinearLayout accountNumberHolder;
    private LinearLayout notificationNumberHolder;
    private ImageButton contactPickerButton;
    private ImageButton notificationPickerButton;
    private ArrayAdapter transactionTypeAdapter;
    private ArrayAdapter accountTypeAdapter;
    private Button submitButton;
    Handler handler;
    private ArrayList countryNames;
    private ArrayList accountTypeNames;
    private ArrayList accountTypeValues;
    /**
     * Holds the selected country's id from CountryInfo.getId(), not its spinner position;
     * storeTransferData sends it as a string.
     */
    int countryIndex;
    private int transactionTypeIndex;
    private int accountTypeIndex;
    String accountNumberText;
    String remarkText;
    String notificationText;
    private boolean loading;
    /**
     * Set true in onCreate and by any onResume that skips the refresh; cleared in onPause.
     * onResume refreshes the form only while it is true.
     */
    boolean skipNextResume;
    boolean isConfirmMode;
    boolean returning;

    public MoneyTransferInputFragment() {
        this.countryIndex = 0;
        this.transactionTypeIndex = 0;
        this.accountTypeIndex = 0;
        this.accountNumberText = "";
        this.remarkText = "";
        this.notificationText = "";
        this.loading = false;
        this.isConfirmMode = false;
        this.returning = false;
        // Built once so the same object is registered and unregistered.
        this.dialerReceiver = new DialerReceiver(this);
    }

    static void selectCountry(MoneyTransferInputFragment fragment, int position) {
        // position indexes services, which lists countries in the same order as the spinner. For
        // example, position 2 holding a CountryInfo with id 44 sets countryIndex to 44.
        fragment.countryIndex = ((CountryInfo)((MoneyTransferActivity)fragment.getActivity()).services.get(position)).getId();
        new CountrySelectionTask(fragment).execute();
    }

    static void showMessageDialog(MoneyTransferInputFragment fragment, String message) {
        fragment.messageDialog = new AlertDialog.Builder(fragment.getActivity()).setMessage(message)
                .setPositiveButton(android.R.string.yes, new InputDialogListener(fragment));
        fragment.messageDialog.show();
    }

    static void startInputRequest(MoneyTransferInputFragment fragment) {
        new InputRequestTask(fragment).execute();
    }

    static void storeTransferData(MoneyTransferInputFragment fragment) {
        // If either list is empty, that spinner has no selection and TransferData keeps its
        // earlier values.
        if (fragment.transactionTypeSpinner.getSelectedItem() != null && fragment.accountTypeSpinner.getSelectedItem() != null) {
            MoneyTransferActivity.transferData.countryId = "" + fragment.countryIndex;
            MoneyTransferActivity.transferData.accountType = fragment.accountTypeSpinner.getSelectedItem().toString();
            MoneyTransferActivity.transferData.transactionType = fragment.transactionTypeSpinner.getSelectedItem().toString();
            MoneyTransferActivity.transferData.amount = fragment.amountField.getText().toString();
            // These two values come from string fields and are not read from the views here.
            MoneyTransferActivity.transferData.accountNumber = fragment.accountNumberText;
            MoneyTransferActivity.transferData.notificationNumber = fragment.notificationText;
        }
    }

    /**
     * skipNextResume starts true so the first onResume() after creation refreshes the form. Confirm mode
     * holds only when arriving from the confirm page.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.skipNextResume = true;
        // The activity replaces pages without the back stack, so this instance is created again
        // each time it is shown. The tag read here is therefore the page shown just before this
        // one.
        this.previousFragmentTag = ((MoneyTransferActivity)this.getActivity()).previousFragmentTag;
        this.isConfirmMode = this.previousFragmentTag != null && this.previousFragmentTag.equals("MoneyTransferConfirmFragment");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapters hold these exact list objects. Later code must clear and refill them in
        // place instead of assigning new lists.
        View view = inflater.inflate(R.layout.money_transfer_input_layout, container, false);
        this.countryNames = new ArrayList();
        this.transactionTypeNames = new ArrayList();
        this.accountTypeNames = new ArrayList();
        this.accountTypeValues = new ArrayList();
        this.serviceTypes = new ArrayList();
        this.accountTypeLists = new ArrayList();
        this.inputHolder = (ScrollView)view.findViewById(R.id.input_holder);
        this.accountNumberHolder = (LinearLayout)view.findViewById(R.id.account_number_holder);
        this.notificationNumberHolder = (LinearLayout)view.findViewById(R.id.notification_number_holder);
        this.contactPickerButton = (ImageButton)view.findViewById(R.id.contact_picker);
        this.contactPickerButton.setOnClickListener(new ContactPickerClickListener(this));
        this.notificationPickerButton = (ImageButton)view.findViewById(R.id.notification_contact_picker);
        this.notificationPickerButton.setOnClickListener(new NotificationPickerClickListener(this));
        this.amountLabel = (TextView)view.findViewById(R.id.amount_label);
        this.transactionNumberField = (EditText)view.findViewById(R.id.transaction_number);
        this.amountField = (EditText)view.findViewById(R.id.amount);
        this.notificationNumberField = (EditText)view.findViewById(R.id.notification_number);
        this.countrySpinner = (Spinner)view.findViewById(R.id.country_name);
        this.countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        this.countryAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.countryNames);
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.transactionTypeSpinner = (Spinner)view.findViewById(R.id.transaction_type);
        this.transactionTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.transactionTypeNames);
        this.transactionTypeSpinner.setAdapter(this.transactionTypeAdapter);
        this.accountTypeSpinner = (Spinner)view.findViewById(R.id.account_type);
        this.accountTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.accountTypeNames);
        this.accountTypeSpinner.setAdapter(this.accountTypeAdapter);
        this.transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));
        this.submitButton = (Button)view.findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(new SubmitClickListener(this));
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new Handler is bound to the main thread on each resume.
        this.handler = new Handler();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bank_list_action");
        intentFilter.addAction("counrty_list_action");
        intentFilter.addAction("login_success_action");
        intentFilter.addAction("retry_amount_request_action");
        // Registered on every resume and unregistered on every pause.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.dialerReceiver, intentFilter);
        // refresh the form unless this resume follows a pause without re-creation
        if (this.skipNextResume) {
            this.refreshCountrySpinner(0);
            // From the report page every field is cleared. From the confirm page the transaction
            // and account types are reloaded and the saved positions restored. Any other tag only
            // refreshes the countries.
            if (this.previousFragmentTag.equals("MoneyTransferReportFragment")) {
                this.countryIndex = 0;
                this.transactionTypeIndex = 0;
                this.accountTypeIndex = 0;
                this.accountNumberText = "";
                this.remarkText = "";
                this.notificationText = "";
                this.transactionNumberField.setText("");
                this.amountField.setText("");
                this.notificationNumberField.setText("");
            } else if (this.previousFragmentTag.equals("MoneyTransferConfirmFragment")) {
                this.refreshTransactionTypes();
            }
            return;
        }
        // A resume after a plain pause skips the refresh and re-arms the flag; onPause() clears it again
        // on the next pause.
        this.skipNextResume = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialerReceiver);
        this.skipNextResume = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // onPause has normally unregistered the receiver already, so this call usually throws
        // IllegalArgumentException, which is ignored.
        try {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialerReceiver);
            return;
        }
        catch (IllegalArgumentException illegalArgumentException) {
            return;
        }
    }

    /**
     * Rebuilding in services order keeps spinner positions equal to service indexes, which
     * selectCountry relies on.
     */
    void refreshCountrySpinner(int selection) {
        this.countryNames.clear();
        for (int i = 0; i < ((MoneyTransferActivity)this.getActivity()).services.size(); ++i) {
            this.countryNames.add(((CountryInfo)((MoneyTransferActivity)this.getActivity()).services.get(i)).getName());
        }
        this.countryAdapter.notifyDataSetChanged();
        // In confirm mode the activity's saved country position overrides the argument.
        int selectedIndex = this.isConfirmMode ? ((MoneyTransferActivity)this.getActivity()).countryIndex : selection;
        this.countrySpinner.setSelection(selectedIndex);
    }

    final void refreshTransactionTypes() {
        this.transactionTypeNames.clear();
        this.accountTypeNames.clear();
        this.accountTypeValues.clear();
        // This shares the controller's list rather than copying it.
        this.serviceTypes = MoneyTransferActivity.mobileMoney.serviceData.serviceTypes;
        if (this.serviceTypes != null && this.serviceTypes.size() > 0) {
            for (int i = 0; i < this.serviceTypes.size(); ++i) {
                this.transactionTypeNames.add(this.serviceTypes.get(i));
            }
        }
        this.transactionTypeAdapter.notifyDataSetChanged();
        this.accountTypeAdapter.notifyDataSetChanged();
        int selectedIndex = 0;
        if (this.isConfirmMode) {
            selectedIndex = ((MoneyTransferActivity)this.getActivity()).transactionTypeIndex;
        }
        this.transactionTypeSpinner.setSelection(selectedIndex);
        // Account types are refreshed only when the chosen index lies inside the list. For
        // example, 3 types and a saved index of 1 load the account types for the second type; an
        // empty list leaves the account spinner cleared.
        if (selectedIndex < this.serviceTypes.size()) this.refreshAccountTypes((String)this.serviceTypes.get(selectedIndex));
    }

    void refreshAccountTypes(String serviceType) {
        this.accountTypeNames.clear();
        this.accountTypeValues.clear();
        this.serviceTypes = MoneyTransferActivity.mobileMoney.serviceData.serviceTypes;
        this.accountTypeLists = MoneyTransferActivity.mobileMoney.serviceData.accountTypes;
        // The first exact name match gives the index used in the parallel account-type list. For
        // example, service types ["cash","bank"] with "bank" give index 1, so accountTypes.get(1)
        // is used.
        int typeIndex = -1;
        for (int i = 0; i < this.serviceTypes.size(); ++i) {
            if (!((String)this.serviceTypes.get(i)).equals(serviceType)) continue;
            typeIndex = i;
            break;
        }
        // When the name is not found, the toast is shown and the account-type lists stay cleared.
        if (typeIndex == -1) {
            Toast.makeText(this.getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (this.accountTypeLists != null && this.accountTypeLists.size() > 0) {
                ArrayList arrayList = (ArrayList)this.accountTypeLists.get(typeIndex);
                if (arrayList.size() > 0) {
                    for (int i = 0; i < arrayList.size(); ++i) {
                        this.accountTypeNames.add(arrayList.get(i));
                    }
                }
            }
            this.accountTypeAdapter.notifyDataSetChanged();
            int selectedIndex = 0;
            // In confirm mode the activity's saved position is restored.
            if (this.isConfirmMode) {
                selectedIndex = ((MoneyTransferActivity)this.getActivity()).accountTypeIndex;
            }
            this.accountTypeSpinner.setSelection(selectedIndex);
            return;
        }
    }

    public final void fetchServiceList() {
        new ServiceListTask(this).execute();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12321 fills the transaction number and 12323 the
        // notification number. Any other code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12321) {
                // getPhoneNumber may return null, and then the field is left unchanged.
                String number = ContactUtils.getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
                if (number != null) {
                    // Every non-digit is removed; for example, "+44 20 7946 0000" becomes
                    // "442079460000".
                    number = number.replaceAll("\\D", "");
                    this.transactionNumberField.setText(number);
                }
                return;
            }
            if (requestCode == 12323) {
                String number = ContactUtils.getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
                if (number != null) {
                    number = number.replaceAll("\\D", "");
                    this.notificationNumberField.setText(number);
                }
                return;
            }
        }
    }
}
