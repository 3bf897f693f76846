package com.googlecode.androidilbc;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaEncoder;
import org.jitsi.service.neomedia.codec.Constants;

/**
 * Stand-in for the native iLBC library of the same name, which no registry here serves. It hands
 * the coding on to the plain-Java iLBC codec of libjitsi, in 30 ms frames: 480 bytes of 8 kHz,
 * 16-bit, little-endian, mono PCM become 50 bytes of iLBC data, and back.
 */
public class Codec {

    private static Codec instance;

    private final javax.media.Codec encoder = new JavaEncoder();
    private final javax.media.Codec decoder = new JavaDecoder();

    private Codec() {
        Format pcm = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
                AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        Format ilbc = new AudioFormat(Constants.ILBC_RTP, 8000, Format.NOT_SPECIFIED, 1);
        try {
            encoder.setInputFormat(pcm);
            encoder.setOutputFormat(ilbc);
            encoder.open();
            decoder.setInputFormat(ilbc);
            decoder.setOutputFormat(pcm);
            decoder.open();
        } catch (ResourceUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Codec instance() {
        if (instance == null) {
            instance = new Codec();
        }
        return instance;
    }

    public synchronized int encode(byte[] pcm, int offset, int length, byte[] data, int dataOffset) {
        return process(encoder, 480, pcm, offset, length, data, dataOffset);
    }

    public synchronized int decode(byte[] data, int offset, int length, byte[] pcm, int pcmOffset) {
        return process(decoder, 50, data, offset, length, pcm, pcmOffset);
    }

    /** Hands the input over one whole frame at a time; a partial frame at the end is left. */
    private static int process(javax.media.Codec codec, int frame, byte[] in, int offset, int length,
                               byte[] out, int outOffset) {
        int written = 0;
        for (int at = offset; at + frame <= offset + length; at += frame) {
            Buffer input = new Buffer();
            input.setData(in);
            input.setOffset(at);
            input.setLength(frame);
            Buffer output = new Buffer();
            if (codec.process(input, output) != PlugIn.BUFFER_PROCESSED_OK) {
                break;
            }
            System.arraycopy((byte[]) output.getData(), output.getOffset(), out, outOffset + written,
                    output.getLength());
            written += output.getLength();
        }
        return written;
    }
}
