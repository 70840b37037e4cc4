package com.ralravik.livestreaming;

/**
 * A channel's country; the channel grids group their cells under one header per country.
 */
public class Country {

    private int countryId;
    private String countryName;

    /**
     * The grids group channels by comparing these ids, not names, so two countries with the same
     * id share one header run.
     */
    public Country(int countryId, String countryName) {
        this.countryId = countryId;
        this.countryName = countryName;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }
}
