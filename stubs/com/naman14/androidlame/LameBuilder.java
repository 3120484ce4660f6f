// Stand-in for AndroidLame's builder: collects the settings of the MP3 encoder.
package com.naman14.androidlame;

public class LameBuilder {

    int inSampleRate = 44100;
    int outChannels = 2;
    int outBitrate = 128;
    // 0 lets LAME choose the output rate from the input rate.
    int outSampleRate = 0;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /**
     * Bitrate in kbps.
     */
    public LameBuilder setOutBitrate(int bitrate) {
        this.outBitrate = bitrate;
        return this;
    }

    /**
     * LAME takes one or two channels and, like lame_set_num_channels, keeps its default of two for
     * any other value.
     */
    public LameBuilder setOutChannels(int channels) {
        if (channels == 1 || channels == 2) {
            this.outChannels = channels;
        }
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
