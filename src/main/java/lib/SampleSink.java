/*
 * Receives decoded audio buffers for one track, with the sample format as the event code, and
 * turns every sample into a level on AudioEditor's meter for its channel. A null buffer array
 * marks the end of the stream and puts the editor's cursor back at the left edge of the first
 * waveform; any other call first moves the cursor with updateView. Interleaved formats arrive in
 * one buffer, planar ones in one buffer per channel. Values are scaled to the same ranges that
 * AudioEditor.load sets as meter maxima.
 */
package lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avutil;

final class SampleSink implements EventHandler {
  private AudioEditor editor;
  /**
   * Used as the stride for interleaved buffers and fixed at construction from the probed channel
   * count.
   */
  private final int channelCount;

  SampleSink(AudioEditor target, int channels) {
    editor = target;
    channelCount = channels;
  }

  @Override
  public final void onEvent(int format, Object source, Object data) {
    Buffer[] buffers;

    if ((buffers = (Buffer[])source) == null) {
      // end of stream: move the cursor back to the start of the waveform
      AudioEditor target;
      BaseWidget track = ((ImageViewer)((Container)
          (target = editor).getChild(0)).getChild(1));

      // This is the same lock as AudioEditor's cursor updates, so paintContent reads a matching
      // pair.
      synchronized (target) {
        target.viewStart = track.paddedBounds.x;
        target.viewEnd = target.paddedBounds.height;
      }
      target.repaintChild(target, new Rect(target.viewStart, 0, 1, target.viewEnd));
      return;
    }

    editor.updateView();

    int len = channelCount;

    switch (format) {
      // Unsigned bytes are centred on zero: 0x80 gives 0, 0x00 gives -128 and 0xFF gives 127.
      case avutil.AV_SAMPLE_FMT_U8: {
        ByteBuffer buffer = (ByteBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        // Interleaved samples run frame by frame, one per channel: with 2 channels, L0 R0 L1 R1 go
        // to channels 0, 1, 0, 1. Reads use absolute indexes, so buffer positions stay unchanged.
        while (count < total)
          for (int ch = 0; ch < channelCount; ch++, count++) {
            editor.recordLevel((buffer.get(count) & 0xFF) - 128, ch);
          }

        break;
      }
      case avutil.AV_SAMPLE_FMT_S16: {
        ShortBuffer buffer = (ShortBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        while (count < total)
          for (int ch = 0; ch < len; ch++, count++)
            editor.recordLevel(buffer.get(count), ch);

        break;
      }
      case avutil.AV_SAMPLE_FMT_S32: {
        IntBuffer buffer = (IntBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        while (count < total)
          for (int ch = 0; ch < channelCount; ch++, count++)
            editor.recordLevel(buffer.get(count), ch);

        break;
      }
      // Float samples in -1..1 become ints: 0.5 gives 1073741824, since Integer.MAX_VALUE rounds
      // to 2^31 as a float.
      case avutil.AV_SAMPLE_FMT_FLT: {
        FloatBuffer buffer = (FloatBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        while (count < total)
          for (int ch = 0; ch < channelCount; ch++, count++)
            editor.recordLevel
                ((int) (buffer.get(count) * (float) Integer.MAX_VALUE), ch);

        break;
      }
      // Doubles are scaled the same way onto the long range.
      case avutil.AV_SAMPLE_FMT_DBL: {
        DoubleBuffer buffer = (DoubleBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        while (count < total)
          for (int ch = 0; ch < channelCount; ch++, count++)
            editor.recordLevel
                ((long) (buffer.get(count) * (double) Long.MAX_VALUE), ch);

        break;
      }
      // In planar data, buffer ch holds only channel ch, walked from the last channel down; here
      // the channel count comes from the buffer array, not from channelCount.
      case avutil.AV_SAMPLE_FMT_U8P: {
        int ch = buffers.length;
        while (--ch >= 0) {
          ByteBuffer buffer = (ByteBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor.recordLevel((buffer.get(j) & 0xFF) - 128, ch);
        }

        break;
      }
      case avutil.AV_SAMPLE_FMT_S16P: {
        int ch = buffers.length;
        while (--ch >= 0) {
          ShortBuffer buffer = (ShortBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor.recordLevel(buffer.get(j), ch);
        }

        break;
      }
      case avutil.AV_SAMPLE_FMT_S32P: {
        int ch = buffers.length;
        while (--ch >= 0) {
          IntBuffer buffer = (IntBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor.recordLevel(buffer.get(j), ch);
        }

        break;
      }
      case avutil.AV_SAMPLE_FMT_FLTP: {
        int ch = buffers.length;
        while (--ch >= 0) {
          FloatBuffer buffer = (FloatBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor.recordLevel
              ((int) (buffer.get(j) * (float) Integer.MAX_VALUE), ch);
        }

        break;
      }
      case avutil.AV_SAMPLE_FMT_DBLP: {
        int ch = buffers.length;
        while (--ch >= 0) {
          DoubleBuffer buffer = (DoubleBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor
              .recordLevel((long) (buffer.get(j) * (double) Long.MAX_VALUE), ch);
        }

        break;
      }
      case avutil.AV_SAMPLE_FMT_S64: {
        LongBuffer buffer = (LongBuffer)buffers[0];
        int count = 0;
        int total = buffer.remaining();

        while (count < total) for (int ch = 0; ch < channelCount; ch++, count++)
          editor.recordLevel(buffer.get(count), ch);

        break;
      }
      case avutil.AV_SAMPLE_FMT_S64P: {
        int ch = buffers.length;
        while (--ch >= 0) {
          LongBuffer buffer = (LongBuffer)buffers[ch];
          int total = buffer.remaining();
          for (int j = 0; j < total; j++) editor.recordLevel(buffer.get(j), ch);
        }

        break;
      }
      // Unknown formats throw, which matches the set of formats AudioEditor.load accepts.
      default:
        throw new IllegalArgumentException(String.valueOf(format));
    }
  }
}
