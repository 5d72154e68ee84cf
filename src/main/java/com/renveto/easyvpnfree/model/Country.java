/*
 * Carries a country's name, code and score between Android components as a Parcelable;
 * DBHelper.getUniqueCountries builds these from the countries table.
 */
package com.renveto.easyvpnfree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    private String countryName;
    private String countryCode;
    /**
     * 0 for an ordinary country, -54 for a super VIP one. A null score is kept as 0.
     */
    private Long score;

    public Country(String countryName, String countryCode, Long score) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.score = score == null ? 0L : score;
    }

    /**
     * Reads in the order writeToParcel writes: name, code, then score; changing one side without
     * the other mixes up the fields.
     */
    protected Country(Parcel in) {
        countryName = in.readString();
        countryCode = in.readString();
        score = in.readLong();
    }

    /**
     * CREATOR is the field the Parcelable mechanism looks up to rebuild a Country, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Long getScore() {
        return score;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryName);
        dest.writeString(countryCode);
        // Unboxing cannot fail here, since both constructors leave score non-null.
        dest.writeLong(score);
    }
}
