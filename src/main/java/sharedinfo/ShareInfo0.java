/*
 * Adds a readable toString to ShareInfo0Base that shows netname.
 */
package sharedinfo;

public final class ShareInfo0 extends ShareInfo0Base {

    @Override
    public final String toString() {
        return "SHARE_INFO_0{shi0_netname: " + this.netname + "}";
    }
}
