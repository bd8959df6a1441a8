package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The currency of the logged-in account's transfers (the LOGIN reply).
 */
final class CurrencyInfo {
    volatile String code = "";
}
