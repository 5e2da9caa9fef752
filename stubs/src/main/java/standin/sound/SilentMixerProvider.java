// Part of the stand-in host: the sound device the client's music players write to. It plays nothing but takes PCM at its real pace.
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!SilentMixer.INFO.equals(info)) throw new IllegalArgumentException("Unknown mixer " + info);
        return SilentMixer.INSTANCE;
    }
}
