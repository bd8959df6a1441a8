package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The transfer form's values, sent with the quote and the transfer requests. countryId is the
 * service's id.
 */
final class TransferData {
    String countryId = "";
    String accountType = "";
    String transactionType = "";
    String amount = "";
    String accountNumber = "";
    String notificationNumber = "";
}
