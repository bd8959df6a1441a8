package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

/**
 * The chosen country's banks (the BANKS reply): service types, and each one's account types at the
 * same index.
 */
final class ServiceData {
    volatile ArrayList<String> serviceTypes = new ArrayList<String>();
    volatile ArrayList<ArrayList<String>> accountTypes = new ArrayList<ArrayList<String>>();
}
