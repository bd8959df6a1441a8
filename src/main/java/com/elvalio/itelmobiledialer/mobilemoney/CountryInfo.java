package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * One country (service) of the server's country list.
 */
final class CountryInfo {
    private final int id;
    private final String name;

    CountryInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }
}
