/**
 * Audio playback controls.
 */
public interface AudioControl {
    void setSoundEnabled(boolean enabled);

    void playTone(int note, int duration, int volume, int channel);

    void playSound(int index, int gain);

    void stopChannel(int channel);

    void setChannelVolume(int channel, int volume);

    int getChannelVolume(int channel);
}
