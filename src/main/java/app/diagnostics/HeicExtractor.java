/*
 * Parses a HEIC file as a state machine in read. Top-level box headers are read and skipped until
 * the 'meta' box is found. A metadata entry describing that box is then put into a HEIC image
 * format on a new track. Next, an MP4 extractor is sniffed and run on the input from the box
 * payload onward, through an offset input and an offset output. Each break moves to the next state
 * within the same read call; read returns only at end of input or with the delegate's result.
 */
package app.diagnostics;

import androidx.media3.common.ParserException;

import app.media.MediaUtils;

import collect.ArrayBackedList;
import collect.BaseList;

import common.Format;
import common.Metadata;
import common.MimeTypes;

import extractors.Extractor;
import extractors.ExtractorInput;
import extractors.ExtractorOutput;
import extractors.OffsetExtractorOutput;
import extractors.PositionHolder;
import extractors.SeekMap;
import extractors.TrackOutput;

import imagemeta.ImageMetadataEntry;

import java.util.List;
import java.util.Objects;

import mp4.Mp4Extractor;

import shared.OffsetInput;

import text.SubtitleParser;

import util.ParsableBuffer;

// Extracts a HEIC image: the data after its 'meta' box is read by an MP4 extractor.
public final class HeicExtractor implements Extractor {

  public final ParsableBuffer scratch;

  public ExtractorOutput output;
  public Mp4Extractor subExtractor;

  public OffsetInput sampleReader;
  public ExtractorInput input;

  /**
   * Absolute input position just after the 'meta' header; it is -1 until that box is found.
   */
  public long metaOffset;
  public int boxType;
  public long boxSize;
  /**
   * 0 reads a box header, 1 skips a box body, 2 sets up the MP4 extractor, 3 delegates to it, and
   * 4 means parsing has ended.
   */
  public int state;
  /**
   * Header bytes read for the current box, 8 or 16; 0 means the next header still has to be read.
   */
  public int headerBytes;

  public HeicExtractor() {
    scratch = new ParsableBuffer(16);
    state = 0;
    metaOffset = -1L;
  }

  @Override
  public Extractor getUnderlyingExtractor() {
    return this;
  }

  @Override
  public boolean sniff(ExtractorInput input) {
    return CrashlyticsSupport.sniffHeif(input, true);
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
  }

  @Override
  public void seek(long position, long timeUs) {
    // A seek to the start discards all progress, so parsing restarts from the first box; any other
    // seek matters only once delegation has begun.
    if (position == 0) {
      state = 0;
      headerBytes = 0;
      metaOffset = -1L;
      if (subExtractor != null) {
        subExtractor = null;
      }
    } else

    if (state == 3) {
      subExtractor.seek(position, timeUs);
    }
  }

  @Override
  public void release() {
    if (subExtractor != null) {
      subExtractor.getClass();
      subExtractor = null;
    }
  }

  @Override
  public void prepare(ExtractorInput input, long position) {
    return;
  }

  @Override
  public int read(ExtractorInput extractor, PositionHolder seekPosition) throws ParserException {
    while (true) {
      switch (state) {
        case 0:
          if (headerBytes == 0) {
            if (!extractor.readFullyOrEnd(scratch.data, 0, 8, true)) {
              ExtractorOutput output = this.output;
              output.getClass();
              output.endTracks();
              this.output.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
              state = 4;
              return -1;
            }
            headerBytes = 8;
            scratch.setPosition(0);
            boxSize = scratch.readUnsignedInt();
            boxType = scratch.readInt();
          }
          // The 64-bit size sits in scratch bytes 8 to 15, right after the size and type that were
          // just read.
          if (boxSize == 1) {
            extractor.readFully(scratch.data, 8, 8);
            headerBytes += 8;
            boxSize = scratch.readUnsignedLongToLong();
          }
          // 'meta'
          if (boxType == 1836086884) {
            // If the 'meta' header starts at 100 with 8 header bytes, metaOffset is 108, and the
            // entry gets box start 100 and a payload length of boxSize minus 8.
            metaOffset = extractor.getPosition();
            long position = metaOffset;
            long headerLength = (long) headerBytes;
            ImageMetadataEntry entry =
                new ImageMetadataEntry(0L, position - headerLength, -9223372036854775807L, position, boxSize - headerLength);
            ExtractorOutput output = this.output;
            output.getClass();
            TrackOutput trackOutput = output.track(1024, 4);

            Format.Builder format = new Format.Builder();
            format.sampleMimeType = MimeTypes.normalize("image/heic");
            format.metadata = new Metadata(new Metadata.Entry[] {entry});
            MediaUtils.emitResult(format, trackOutput);
            state = 2;
            break;
          } else
          {
            state = 1;
            break;
          }
        case 1:
          // Skips what is left of the box after its header: a 24-byte box with an 8-byte header
          // skips 16 bytes.
          extractor.skipFully((int) (boxSize - (long) headerBytes));
          headerBytes = 0;
          state = 0;
          break;
        case 2:
          if (subExtractor == null) {
            subExtractor = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 8);
          }
          // The MP4 extractor sees input that starts at metaOffset, and its output is wrapped with
          // the same offset.
          sampleReader = new OffsetInput(extractor, metaOffset);
          if (subExtractor.sniff(sampleReader)) {
            subExtractor.init(new OffsetExtractorOutput(metaOffset, Objects.requireNonNull(output)));
            state = 3;
            break;
          } else
          {
            ExtractorOutput output = this.output;
            output.getClass();
            output.endTracks();
            this.output.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
            state = 4;
            break;
          }
        case 3:
          // A new OffsetInput is built whenever read gets a different input object than the last
          // one.
          if (sampleReader == null || extractor != input) {
            input = extractor;
            sampleReader = new OffsetInput(extractor, metaOffset);
          }
          Mp4Extractor mp4Extractor = subExtractor;
          mp4Extractor.getClass();

          int read;
          if ((read = mp4Extractor.read(sampleReader, seekPosition)) == 1) {
            // A result of 1 carries a seek target in the sub-extractor's offset-relative
            // positions, so metaOffset is added to make it absolute.
            seekPosition.position += metaOffset;
          }
          return read;
        case 4:
          return -1;
        default:
          throw new IllegalStateException();
      }
    }
  }

  @Override
  public List getSniffFailures() {
    BaseList.Cursor emptyCursor = BaseList.EMPTY_CURSOR;
    return ArrayBackedList.EMPTY;
  }
}
