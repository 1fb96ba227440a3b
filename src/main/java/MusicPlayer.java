/*
 * Controls game audio on top of FlaggedScreen. playSound and stopSound drive the AudioControl
 * sequencer by sound index, while pauseSound and resumeSound remember a looping track across an
 * interruption. loadPlayers builds MIDI players for six resources. currentSound and looping record
 * what is playing, and playerUpdate clears them when non-looping media ends. Every sound call
 * dereferences sequencer, so it must be assigned first.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

abstract class MusicPlayer extends FlaggedScreen implements LookupTables, PlayerListener {

    int currentSound = -1;
    int pausedSound = -1;
    boolean looping;
    Player[] players = new Player[6];
    public AudioControl sequencer;

    MusicPlayer(MIDlet parent) {
        super(parent);
        currentSound = -1;


    }

    void loadPlayers() {
        try {

            // Sound names 3 to 8 fill players 0 to 5; one failing resource ends the loop silently
            // and leaves the later slots null.
            for (int i = 3; i < 9; i++)
            {
                InputStream in = getClass().getResourceAsStream("/" + GameConstants.soundNames[i] + ".mid");

                players[i - 3] = Manager.createPlayer(in, "audio/midi");



                players[i - 3].addPlayerListener(this);

            }

        } catch (Exception e) {
        }


    }

    void playSound(int index, boolean looped) {
        this.sequencer.setChannelVolume(-1, 100);
        System.out.println("VOLUME LEVEL: " + sequencer.getChannelVolume(-1));
        // The previous sound is always stopped first, so an out-of-range index leaves silence.
        stopSound();

        if (index < 9 && index >= 0) {
            try {
                sequencer.setSoundEnabled(true);
                sequencer.playSound(0, index);

                // Set only after the sequencer call returns, so a failed play leaves currentSound
                // at -1.
                currentSound = index;
                looping = looped;
            } catch (Exception e) {
                System.out.println("Error in sound: " + index);
                System.out.println(e.toString());
            }
        }
    }

    void stopSound() {
        try {
            // If a call here throws, currentSound and looping keep their old values.
            sequencer.stopChannel(-1);
            sequencer.setSoundEnabled(false);
            this.currentSound = -1;
            this.looping = false;
            Thread.sleep(20);
        } catch (Exception e) {
        }
    }

    void pauseSound() {

        if (pausedSound == -1) {
            // Only a looping sound is remembered for resume; a one-shot sound leaves -1, the same
            // as nothing paused.
            pausedSound = (looping == true) ? currentSound : -1;
            System.out.println("pausedSound = " + pausedSound);
            stopSound();
        } else {
            // A second pause while a track is remembered only silences, so the remembered index is
            // not overwritten.
            sequencer.stopChannel(-1);
            sequencer.setSoundEnabled(false);
            looping = false;
        }

    }

    void resumeSound() {
        if (pausedSound != -1) {
            playSound(pausedSound, true);
            System.out.println("resumeSound = " + pausedSound);
            pausedSound = -1;
        }
    }

    void vibrateFor(int duration) {


        super.setVibrateEnabled(true);
        super.vibrate(duration);

    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Only end-of-media matters; a non-looping sound then clears its state.
        if (event == PlayerListener.END_OF_MEDIA) {
            {
                if (looping == false) {
                    this.stopSound();
                    this.currentSound = -1;



                }
            }
        }
    }
}
