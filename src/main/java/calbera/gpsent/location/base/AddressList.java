/*
 * Turns a list of geocoder Address results into a MatrixCursor that search suggestions can read,
 * with a sequential _id, two display lines and the coordinates for each address. Both constructors
 * use the same column layout, so an empty cursor and a filled one look the same to code reading
 * the columns.
 */
package calbera.gpsent.location.base;

import android.database.MatrixCursor;
import android.location.Address;

import java.util.List;

/**
 * Geocoder results as a cursor for the search suggestions, one row per address.
 */
public class AddressList extends MatrixCursor {
    /**
     * Order matters: addRow fills values by position, so the array in the list constructor must
     * stay in step with these names.
     */
    private static final String[] COLUMNS = {"_id", "first_line", "second_line", "latitude", "longitude"};

    public AddressList() {
        super(COLUMNS);
    }

    public AddressList(List<Address> addresses) {
        // The size is only an initial capacity hint.
        super(COLUMNS, addresses.size());
        // Ids start at 0 and rise by one per address in list order, so three addresses get 0, 1
        // and 2.
        int id = 0;
        for (Address address : addresses)
            addRow(new Object[]{id++, getFirstLine(address), getSecondLine(address), address.getLatitude(), address.getLongitude()});
    }

    // The address's first line, or its name when it has no lines.
    private static String getFirstLine(Address address) {
        // getMaxAddressLineIndex is -1 when there are no lines, so the index check guards
        // getAddressLine(0); the fallback name may itself be null.
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null)
            return address.getAddressLine(0);
        return address.getFeatureName();
    }

    // Locality, area and country, skipping the missing ones, e.g. "Paris, Île-de-France, France".
    private static String getSecondLine(Address address) {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
            // Null and empty parts are both skipped; if all three are missing the result is "".
            if (part == null || part.isEmpty())
                continue;
            // The separator goes only between parts, never before the first.
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(part);
        }
        return builder.toString();
    }
}
