/*
 * Converts between JSON text and objects through a Converter for the value's type. fromJson parses
 * one value and then rejects anything but whitespace after it, while toJson writes into a text
 * builder whose char buffer is taken from a shared pool when one is available. Each codec carries
 * its config, a module descriptor and its own ParserState; defaultInstance uses a fresh config and
 * the default descriptor.
 */
package json;

import app.serial.AppendableTextBuilder;
import app.serial.CharBufferPool;
import app.serial.CharBufferPools;
import app.serial.ContainerKind;
import app.serial.ObjectParser;
import app.serial.ObjectWriter;
import app.serial.ParserState;
import app.serial.PresenterRef;
import app.serial.TextBuilder;

import checks.ParamChecks;

import collections.ChannelAdapter;

import error.Converter;

import lexer.CharTokens;

import modules.ModuleDescriptor;
import modules.ModuleDescriptors;

public
abstract
class JsonCodec {

    public
    static
    final
    class DefaultCodec extends JsonCodec {

        public DefaultCodec( final JsonConfig config,
            final ModuleDescriptor parserFormatter ) {

            super( config, parserFormatter );
        }
    }


    /**
     * Built once when the class loads, so every caller of defaultInstance shares one ParserState
     * object.
     */
    public static final DefaultCodec
        defaultInstance =
             new DefaultCodec(
                  new JsonConfig(), ModuleDescriptors.defaultDescriptor );


    public final JsonConfig config;

    public final ModuleDescriptor formatter;

    public final ParserState state;



    public JsonCodec( final JsonConfig config, final ModuleDescriptor parserFormatter ) {
        this.state = new ParserState( );
        this.config = config;
        this.formatter = parserFormatter;
    }


    public
    final
    Object
    fromJson( final Converter deserializer,
        final String json ) {

        // The converter argument is checked before any parser is built.
        ParamChecks.checkParam( deserializer, "deserializer" );

        final PresenterRef ref = new PresenterRef( json );
        final ObjectParser parser = new ObjectParser(
                this,
                ContainerKind.OBJ,
                ref,
                deserializer.getDescriptor() );

        // Parsing advances ref.position, and the trailing scan below resumes from there.
        final Object result = parser.parse( deserializer );

        // only whitespace may follow the parsed value; 10 marks the end of input
        int position = ref.position;
        byte token;
        while ( true ) {
            token = 10;
            final String text = ref.text;
            // Position -1 or past the text counts as end of input: the position is pinned to the
            // text length and the token stays 10.
            if ( position == -1 || position >= text.length() ) {
                ref.position = text.length();
                break;
            }
            final int next = position + 1;
            final char current = text.charAt( position );
            if ( current != ' ' && current != '\n' && current != '\r' && current != '\t' ) {
                // For "{}  x" with parsing stopped at index 2, both spaces are skipped, x at index
                // 4 moves the position to 5, and the error below reads charAt(4), which is x.
                ref.position = next;
                token = CharTokens.classify( current );
                break;
            }
            position = next;
        }

        if ( token != 10 ) {
            final int last = ref.position - 1;
            PresenterRef.fail(ref, "Expected EOF after parsing, but had "+ ref.text.charAt( last )+ " instead", 0,6);
            // throw null raises a NullPointerException if fail ever returns, so a result is never
            // returned when trailing characters follow it.
            throw null;
        }

        return result;
    }


    public
    final
    String
    toJson(final Converter serializer, final Object value) {

        ParamChecks.checkParam(serializer, "serializer");

        final TextBuilder textBuilder = new TextBuilder();

        // reuse a released buffer when the pool holds one
        final CharBufferPool pool = CharBufferPools.shared;
        char[] pooled;
        // Locking the pool makes the emptiness check, the removal and the totalSize update one
        // step for threads that lock the same pool.
        synchronized (pool) {
            final ChannelAdapter buffers = pool.buffers;
            final boolean empty = buffers.isEmpty();
            pooled = null;
            final char[] taken = (char[]) (empty ? null : buffers.removeLast());
            if (taken != null) {
                // totalSize counts the chars held in pooled buffers, so it drops by the length of
                // the buffer taken out.
                pool.totalSize -= taken.length;
                pooled = taken;
            }
        }
        // When the pool is empty, a fresh 128-char buffer is used instead.
        textBuilder.buffer = pooled == null ? new char[128] : pooled;

        try {
            final AppendableTextBuilder textSink = new AppendableTextBuilder(textBuilder);
            final ObjectWriter writer = new ObjectWriter(textSink, this, ContainerKind.OBJ, new ObjectWriter[ContainerKind.ARRAY.getSize()]);
            writer.write(serializer, value);
            return textBuilder.toString();
        } finally {
            // release runs in finally, so it happens whether writing succeeds or throws, and only
            // after toString has built the result.
            textBuilder.release();
        }
    }
}
