/*
 * Feeds PCM chunks from an AudioRecord into an AAC MediaCodec and writes the encoded frames to an
 * MPEG-4 MediaMuxer. Calls go setOutputFile, prepare, encode, stop, because prepare needs the path
 * and creates the codec and muxer that the other methods use. encode runs on the caller's thread
 * until another thread clears RecordHandler.isRecording, then queues end of stream and drains the
 * last frames. drain starts the muxer once the codec reports its output format.
 */
package com.dallavan.callrecorder.util;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dallavan.callrecorder.service.RecordHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes 16-bit PCM from an AudioRecord to AAC in an MPEG-4 file. */
public class AudioEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final long TIMEOUT_US = 10000;

    private final int bitRate;
    private final int sampleRate;
    private final int channels;
    private String outputFile;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until drain starts the muxer, so it also tells drain and stop whether the muxer has
     * started.
     */
    private int track = -1;
    private long totalBytes;

    public AudioEncoder(int bitRate, int sampleRate, int channels) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** Encodes what the record gives while RecordHandler.isRecording holds, then ends the file's stream. */
    public void encode(AudioRecord record, int sampleRate) {
        byte[] pcm = new byte[4096];
        while (RecordHandler.isRecording) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                // The chunk never exceeds the input buffer's room, and a negative read result is
                // queued as an empty buffer.
                int read = Math.max(record.read(pcm, 0, Math.min(pcm.length, input.remaining())), 0);
                input.put(pcm, 0, read);
                // The timestamp is taken before totalBytes grows, so it marks the chunk's first
                // sample.
                codec.queueInputBuffer(index, 0, read, presentationTimeUs(sampleRate), 0);
                totalBytes += read;
            }
            drain(false);
        }
        // Blocks with no timeout until an input buffer is free, because the end-of-stream flag
        // must reach the codec.
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, presentationTimeUs(sampleRate), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
    }

    private long presentationTimeUs(int sampleRate) {
        // Bytes become frames at 2 bytes per sample per channel, then microseconds at the rate
        // passed to encode: 88200 bytes, mono, at 44100 Hz gives 44100 frames and 1000000 us.
        return totalBytes / (2L * channels) * 1000000L / sampleRate;
    }

    /** Moves the encoded output into the muxer; at the end of the stream, until the codec says so. */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec-config buffers and empty buffers are not written as samples, and nothing
                // is written before the track exists; every dequeued buffer is still released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    output.position(info.offset).limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream) {
                // While recording, a timeout or other info code ends the drain so more input can
                // be fed; at end of stream the loop keeps polling for the flagged buffer.
                return;
            }
        }
    }

    public void stop() {
        codec.stop();
        codec.release();
        // The muxer is stopped only if drain started it.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
    }
}
