/**
 * Audio playback controls.
 */
public interface AudioControl {
    void setSoundEnabled(boolean enabled);

    /**
     * Links a slot number to a resource with a loop count and a channel; playSound later names a
     * channel and such a slot.
     */
    void registerSound(int slot, int resourceId, int loopCount, int channel);

    void playSound(int channel, int slot);

    void stopChannel(int channel);

    void setChannelVolume(int channel, int volume);

    int getChannelVolume(int channel);
}
