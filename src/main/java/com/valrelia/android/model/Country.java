/*
 * An immutable country entry, as held in CountryCache.countryList; all three fields are final.
 */
package com.valrelia.android.model;

public class Country {
    public final int id;
    public final String cname;
    public final int country_id;

    public Country(int id, String cname, int country_id) {
        this.id = id;
        this.cname = cname;
        this.country_id = country_id;
    }
}
