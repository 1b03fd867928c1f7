/*
 * ArrayList of RTXModle entries that adds a duplicate-aware add and a lookup of a URL by name.
 */
package com.renvavo.spark195.MODS.itam;

import java.util.ArrayList;

public class RTXArry <T extends RTXModle> extends ArrayList<T> {

    @Override
    public T get(int index) {
        return super.get(index);
    }

    @Override
    public boolean add(RTXModle modle) {
        // Accepts any RTXModle and casts it to T so that untyped callers can add entries.
        return super.add((T) modle);
    }

    public boolean addIfNotPresent(RTXModle modle) {
        // RTXModle does not override equals, so only the very same instance counts as already
        // present.
        if (!contains(modle)) {
            return add(modle);
        }
        return false;
    }

    /**
     * Returns the URL of the first entry whose name equals dnsName, or null when none does;
     * entries with a null name are skipped.
     */
    public String getDNSUrlByDNSName(String dnsName) {
        for (int i = 0; i < size(); i++) {
            T dnsModel = get(i);
            String dnsNameFromModle = dnsModel.DNSName;
            if (dnsNameFromModle != null && dnsNameFromModle.equals(dnsName)) {
                return dnsModel.DNSUrl;
            }
        }
        return null;
    }

    public boolean removeByValue(RTXModle modle) {
        return super.remove(modle);
    }
}
