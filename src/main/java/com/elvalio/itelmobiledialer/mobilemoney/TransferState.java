package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The server's quote for the pending transfer (the AMOUNT reply), shown on the confirm page.
 */
final class TransferState {
    String totalCost = "";
    String smsCost = "";
    String message = "";
}
