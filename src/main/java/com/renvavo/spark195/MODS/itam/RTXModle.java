/*
 * A mutable pair of portal display name and URL, filled in by field assignment; its equality is by
 * identity.
 */
package com.renvavo.spark195.MODS.itam;

public class RTXModle {
    public String DNSName;
    public String DNSUrl;

    public RTXModle() {
    }
}
