/*
 * Static helpers that try each parser in list order against the same image input and return the
 * first answer other than the "no result" value (-1 or UNKNOWN). The stream variants mark once,
 * wrapping the stream in a pool-backed MarkableInputStream when mark isn't supported, and reset
 * after every parser so each starts at the same position; the ByteBuffer variant rewinds instead.
 */
package com.bumptech.glide.load;

import buffers.BufferPool;
import streams.MarkableInputStream;
import util.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
  public static int a(List<ImageHeaderParser> parsers, InputStream is, BufferPool bytePool) throws IOException {
    if (is == null) {
      return -1;
    }

    if (!is.markSupported()) {
      is = new MarkableInputStream(is, bytePool);
    }

    // Reading more than 5 MiB (5,242,880 bytes) past the mark lets a later reset fail with
    // IOException.
    is.mark(5 * 1024 * 1024);
    int result = -1;
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);

      try {
        result = parser.d(is, bytePool);
      } finally {
        // Reset sits in finally so the next parser, and the caller, see the stream from the mark
        // even when this parser throws.
        is.reset();
      }

      // -1 means this parser could not read an orientation
      if (result != -1) {
        break;
      }
    }
    // An empty list, or every parser giving -1, returns -1.
    return result;
  }

  public static ImageHeaderParser.ImageType b(List<ImageHeaderParser> parsers, InputStream is, BufferPool bytePool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    if (!is.markSupported()) {
      is = new MarkableInputStream(is, bytePool);
    }

    is.mark(5 * 1024 * 1024);
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);

      ImageHeaderParser.ImageType type;
      try {
        type = parser.e(is);
      } finally {
        is.reset();
      }

      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  public static ImageHeaderParser.ImageType c(List<ImageHeaderParser> parsers, ByteBuffer byteBuffer)
      throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final ImageHeaderParser.ImageType type;
      try {
        type = parser.a(byteBuffer);
      } finally {
        BufferUtils.rewind(byteBuffer);
      }
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
