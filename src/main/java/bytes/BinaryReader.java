/*
 * Wraps a byte-array stream for structured reads: input holds the byte position, reader layers
 * typed reads over that same input, and every read, including skips, advances the one shared
 * position. accept drives a Marshallable through readHeader, readBody and readFooter in that
 * order, handing each this reader.
 */
package bytes;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import binary.ByteInput;
import binary.DataInput;

import marshal.HtspTransport;
import marshal.Marshallable;

public final class BinaryReader {

    public final DataInput reader;

    public final ByteInput input;

    public BinaryReader( final ByteArrayInputStream input ) {
        this.input  = new ByteInput( input );
        this.reader = new DataInput( this.input );
    }


    // skips bytes up to the next boundary given by the alignment mask
    public void
        skipAligned( final HtspTransport align ) throws IOException {
        if ( align != HtspTransport.ONE ) {
            // With mask 3 at position 5: 5+3=8, 8&~3=8, 8-5=3 bytes are read; at position 8 the
            // result is 0 and nothing is read.
            long remaining  = input.position;
            remaining      += align.value;
            remaining      &= ~align.value;
            remaining      -= input.position;

            while ( remaining-- > 0 ) {
                readByte();
            }
        }
    }

    public void
        skipExactly( final int bytes ) throws IOException {
        // skipBytes may skip fewer bytes than asked, and any shortfall is reported as end of
        // input.
        if ( bytes != reader.skipBytes( bytes ) ) {
            throw new EOFException();
        }
    }

    public byte
        readByte() throws IOException {
        return (byte) reader.readUnsignedByte();
    }

    public void
        accept( final Marshallable marshallable ) throws IOException {
        marshallable.readHeader( this );
        marshallable.readBody( this );
        marshallable.readFooter( this );
    }
}
