/*
 * Marshallable record holding one optional netname. readFrom aligns the reader to a four-byte
 * boundary and reads one 32-bit value as a presence flag: non-zero creates a UnicodeString.Value
 * with an empty value, and zero leaves netname null. readSkip reads nothing, and writeTo hands
 * netname to writer.accept only when it is set. Equality and hashing depend on netname alone.
 */
package sharedinfo;

import binary.DataInput;
import bytes.BinaryReader;
import java.io.IOException;
import java.util.Objects;
import marshal.Boundary;
import marshal.Marshallable;
import unicode.UnicodeString;

public class ShareInfo0Base implements Marshallable {

    public UnicodeString.Value netname;

    @Override
    public final void readFrom(BinaryReader reader) throws IOException {
        // The alignment must come before readInt, so the flag is taken from a four-byte boundary.
        reader.skipAligned(Boundary.FOUR);

        final DataInput reader2 = reader.reader;
        boolean present = reader2.readInt() != 0;
        if (present) {
            this.netname = new UnicodeString.Value();
            this.netname.value = "";
        } else {
            this.netname = null;
        }
    }

    @Override
    public final void readSkip(BinaryReader reader) {
        // No need to read anything for the skip.
    }

    @Override
    public final void writeTo(BinaryReader writer) throws IOException {
        UnicodeString.Value name = this.netname;
        if (name != null) {
            writer.accept(name);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test lets a ShareInfo0 equal a plain ShareInfo0Base when their netnames
        // match.
        if (!(o instanceof ShareInfo0Base)) {
            return false;
        }
        ShareInfo0Base that = (ShareInfo0Base) o;
        return Objects.equals(this.netname, that.netname);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.netname);
    }
}
