/*
 * Gives locale-dependent, sorted views of the country table Util.Number.CODE_NUMBER, where each
 * row is a String array. Column 0 holds the ISO code, and the display column is 3 when the default
 * locale's country is KR and 2 otherwise. The constructor sorts the rows once by that display
 * column, and every getter reads the sorted order. An index taken from either list therefore
 * selects the matching row through getCountryDataUsePosition.
 */
package kr.belritia.wisesns.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CountryUtil {

    public final String[][] mNonSortedCountryCodes = Util.Number.CODE_NUMBER;
    public String[][] mSortedCountryCodes = null;


    public CountryUtil() {
        sortArray();
    }

    private void sortArray() {
        // This aliases the shared array rather than copying it, so the sort reorders
        // Util.Number.CODE_NUMBER itself, and later instances re-sort an already sorted table.
        mSortedCountryCodes = mNonSortedCountryCodes;

        Arrays.sort(mSortedCountryCodes, new Comparator<String[]>() {
            @Override
            public int compare(final String[] lhs, final String[] rhs) {

                String tmp1, tmp2;
                // The locale is re-read on every comparison and on every getter call. If the
                // default locale changes after construction, the names list can read a different
                // column than the one the sort used.
                if (getISOCountryCode().equals("KR")) {
                    tmp1 = lhs[3];
                    tmp2 = rhs[3];
                }
                else {
                    tmp1 = lhs[2];
                    tmp2 = rhs[2];
                }

                return tmp1.compareTo(tmp2);
            }
        });
    }


    /**
     * Returns the ISO country code of locale.
     *
     * @return an uppercase ISO 3166-1 alpha-2 country
     * code or the empty string if it isn't available.
     */
    public String getISOCountryCode() {
        Locale current = Locale.getDefault();
        String ISOcountryCode = current.getCountry();

        return ISOcountryCode.toUpperCase();
    }

    public ArrayList<String> getSortedCountryCodesKorean() {
        ArrayList<String> countryNames = new ArrayList<String>();

        for (int i = 0; i < mSortedCountryCodes.length; i++) {
            if (getISOCountryCode().equals("KR"))
                countryNames.add(mSortedCountryCodes[i][3]);
            else
                countryNames.add(mSortedCountryCodes[i][2]);
        }
        return countryNames;
    }

    public ArrayList<String> getSortedCountryISO() {
        ArrayList<String> countryIsoCodes = new ArrayList<String>();

        for (int i = 0; i < mSortedCountryCodes.length; i++) {
            countryIsoCodes.add(mSortedCountryCodes[i][0]);
        }
        return countryIsoCodes;
    }

    /**
     * The position must come from one of the sorted lists; out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    public String[] getCountryDataUsePosition(int position) {
        return mSortedCountryCodes[position];
    }

}
