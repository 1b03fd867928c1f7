/*
 * Chooses between a HEIC extractor and a single-sample HEIF extractor, then forwards every call to
 * the chosen one. Without HEIC support the choice is made in init. Otherwise read makes it on its
 * first call by sniffing for a 'meta' box, and any seek made before the choice is held and applied
 * at that point.
 */
package app.diagnostics;

import android.util.Pair;

import collect.ArrayBackedList;
import collect.BaseList;

import com.google.android.gms.internal.measurement.v3_2;

import extractors.DefaultExtractorInput;
import extractors.Extractor;
import extractors.ExtractorInput;
import extractors.ExtractorOutput;
import extractors.PositionHolder;
import extractors.SingleSampleExtractor;

import java.io.IOException;
import java.util.List;

// Picks the HEIC extractor or a single-sample HEIF extractor, depending on what the input sniffs as.
public final class HeifExtractorWrapper implements Extractor {

  public final HeicExtractor heicExtractor;

  public final SingleSampleExtractor heifExtractor;

  public Pair<Long, Long> pendingSeek;

  public ExtractorOutput output;

  public Extractor extractor;

  public HeifExtractorWrapper(int flags) {
    this.heifExtractor = new SingleSampleExtractor("image/heif", -1, -1);
    // Bit 1 of flags disables HEIC parsing, which leaves only the single-sample path.
    this.heicExtractor = (flags & 1) != 0 ? null : new HeicExtractor();
  }

  @Override
  public Extractor getUnderlyingExtractor() {
    return this;
  }

  @Override
  public boolean sniff(ExtractorInput input) {
    if (heicExtractor != null
        && CrashlyticsSupport.sniffHeif(input, true)) {
      return true;
    }
    ((DefaultExtractorInput) input).peekPosition = 0;
    return CrashlyticsSupport.sniffHeif(input, false);
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
    if (heicExtractor == null) {
      extractor = heifExtractor;
      heifExtractor.init(output);
    }
  }

  @Override
  public void seek(long position, long timeUs) {
    if (extractor != null) {
      extractor.seek(position, timeUs);
      return;
    }
    pendingSeek = Pair.create(position, timeUs);
  }

  @Override
  public void release() {
    if (heicExtractor != null) {
      heicExtractor.release();
    }
  }

  @Override
  public void prepare(ExtractorInput input, long position) {
    return;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    // init must run first: with HEIC disabled it has already set extractor, so this branch runs
    // only when heicExtractor is present.
    if (extractor == null) {
      v3_2.u(extractor == null);
      Extractor heic = heicExtractor;
      heic.getClass();
      extractor =
          !CrashlyticsSupport.sniffHeif(input, true)
              ? heifExtractor
              : heic;
      // Sniffing only peeked, so the peek position is reset before the chosen extractor reads.
      input.resetPeekPosition();
      if (pendingSeek != null) {
        extractor.seek(
            (long) pendingSeek.first,
            (long) pendingSeek.second);
        pendingSeek = null;
      }
      Extractor current = extractor;
      ExtractorOutput output = this.output;
      output.getClass();
      current.init(output);
    }
    return extractor.read(input, seekPosition);
  }

  @Override
  public List getSniffFailures() {
    BaseList.Cursor emptyCursor = BaseList.EMPTY_CURSOR;
    return ArrayBackedList.EMPTY;
  }
}
