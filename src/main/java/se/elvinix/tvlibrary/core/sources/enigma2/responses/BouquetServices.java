/*
 * Plain holder for a services array and a position, without XML mapping; getServices returns a
 * fixed-size list view backed by the array, so services must be set first.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.Arrays;
import java.util.List;

public class BouquetServices {
    private ServiceInfo[] services;
    private Long pos;

    public List<ServiceInfo> getServices() {
        return Arrays.asList(services);
    }
}
