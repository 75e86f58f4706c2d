/*
 * One process-wide list of Country entries; the reference is final but its contents are not.
 */
package com.valrelia.android.utils;

import com.valrelia.android.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryCache {
    public static final List<Country> countryList = new ArrayList<>();
}
