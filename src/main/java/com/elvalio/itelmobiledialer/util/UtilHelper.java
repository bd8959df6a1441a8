package com.elvalio.itelmobiledialer.util;

/**
 * Type of DialerService's utilHelper slot (never filled in this version).
 */
public final class UtilHelper {
}
