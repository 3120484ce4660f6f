// Stand-in for AndroidLame (LAME through JNI): an MP3 encoder that hands on to jump3r, the Java
// port of LAME.
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class AndroidLame {

    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;

    AndroidLame(LameBuilder builder) {
        // jump3r's modules are wired by hand, as its LameEncoder does, so that no javax.sound
        // class is needed.
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.in_samplerate = builder.inSampleRate;
        flags.num_channels = builder.outChannels;
        flags.brate = builder.outBitrate;
        flags.out_samplerate = builder.outSampleRate;
        // The caller streams the frames out as they come, so there is no way back to fill in a
        // leading VBR/Info frame, and no ID3 tag is asked for.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("LAME cannot encode " + builder.inSampleRate + " Hz, "
                    + builder.outChannels + " channels at " + builder.outBitrate + " kbps");
        }
    }

    /**
     * Encodes the first samples of 16-bit PCM of each channel (the right one is ignored in mono).
     * Returns the number of MP3 bytes written to mp3buf, or a negative LAME error code.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int[] l = new int[samples];
        int[] r = new int[samples];
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes out the frames still buffered and returns their byte count.
     */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }
}
