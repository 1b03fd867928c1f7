/*
 * Marshallable holder for a level-0 share container. readFrom aligns to four bytes, then reads
 * three 32-bit values in order: the info level, which must be 0, an enum level, which must equal
 * it, and a presence flag that decides whether level gets a new ShareContainer.Level0 or null.
 * writeTo passes level to writer.accept only when it is set.
 */
package sharedinfo;

import binary.DataInput;
import bytes.BinaryReader;
import java.io.IOException;
import java.rmi.UnmarshalException;
import marshal.Boundary;
import marshal.Marshallable;

public abstract class ShareInfoLevelBase<T extends ShareContainer> implements Marshallable {

    public ShareContainer.Level0 level;

    /**
     * Concrete subclass that fixes the type parameter to ShareContainer.Level0.
     */
    public static final class ShareInfoLevelImpl extends ShareInfoLevelBase<ShareContainer.Level0> {
    }

    @Override
    public final void readFrom(BinaryReader reader) throws IOException {
        reader.skipAligned(Boundary.FOUR);

        final DataInput reader2 = reader.reader;
        int infoLevel = reader2.readInt();

        // Input 1, 0, ... fails here with "Expected info level 0, got: 1"; UnmarshalException is
        // an IOException, so it leaves through the declared throws clause.
        if (infoLevel != 0) {
            String msg = String.format("Expected info level %d, got: %d", 0, infoLevel);
            throw new UnmarshalException(msg);
        }

        int enumLevel = reader2.readInt();

        // Because infoLevel has already been checked to be 0, this only accepts an enum level of 0
        // too.
        if (enumLevel != infoLevel) {
            String msg = String.format("Expected info level %d to match enum level, got: %d", infoLevel, enumLevel);
            throw new UnmarshalException(msg);
        }

        // Any non-zero flag counts as present; with input 0, 0, 5 this creates a new Level0.
        boolean present = reader2.readInt() != 0;
        if (present) {
            this.level = new ShareContainer.Level0();
        } else {
            this.level = null;
        }
    }

    @Override
    public final void readSkip(BinaryReader reader) {
    }

    @Override
    public final void writeTo(BinaryReader writer) throws IOException {
        ShareContainer.Level0 container = this.level;
        if (container != null) {
            writer.accept(container);
        }
    }
}
