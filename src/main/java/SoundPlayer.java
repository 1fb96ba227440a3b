/*
 * Keeps one MMAPI Player per slot, built on first play from the packed resource the slot was
 * registered with and reused on later plays. registerSound must come first for a slot, since its
 * resource id and loop count are read at play time. The owner listener is added to every player it
 * creates. One volume level is shared by all slots, applied to existing players when set and again
 * before every start. shutdown stops and closes every player and empties the slots, so a later
 * play builds them afresh.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Plays the packed MIDI sounds: each slot holds a resource id and a loop
// count, and the owner hears the end of every player it starts.
class SoundPlayer implements AudioControl {

    PlayerListener owner;

    int[] resourceIds;

    int[] loopCounts;

    Player[] players;

    boolean enabled;

    int volume = 100;

    SoundPlayer(PlayerListener owner, int slots) {
        this.owner = owner;
        resourceIds = new int[slots];
        loopCounts = new int[slots];
        players = new Player[slots];
    }

    public void setSoundEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Registers a slot: the packed resource it plays and how often (-1 for ever).
    public void registerSound(int slot, int resourceId, int loopCount, int channel) {
        // The channel argument is ignored here, as in playSound and the volume methods.
        resourceIds[slot] = resourceId;
        loopCounts[slot] = loopCount;
    }

    public void playSound(int channel, int slot) {
        if (!enabled || slot < 0 || slot >= players.length) {
            return;
        }
        try {
            if (players[slot] == null) {
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(SpriteLoader.getRawBytes(resourceIds[slot])), "audio/midi");
                players[slot].addPlayerListener(owner);
                players[slot].realize();
            }
            // Rewound to the start on every play, so replaying a slot restarts its sound.
            players[slot].setLoopCount(loopCounts[slot]);
            players[slot].setMediaTime(0);
            applyVolume(players[slot]);
            players[slot].start();
        } catch (Exception e) {
            System.out.println("sound " + slot + ": " + e);
        }
    }

    public void stopChannel(int slot) {
        for (int i = 0; i < players.length; i++) {
            // slot -1 stops every player; errors from stop are ignored.
            if ((slot == -1 || slot == i) && players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public void setChannelVolume(int channel, int volume) {
        this.volume = volume;
        for (int i = 0; i < players.length; i++) {
            applyVolume(players[i]);
        }
    }

    public int getChannelVolume(int channel) {
        return volume;
    }

    void applyVolume(Player player) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    // Called once a frame by the game loop: the players run on their own.
    public void run() {
    }

    void shutdown() {
        stopChannel(-1);
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
