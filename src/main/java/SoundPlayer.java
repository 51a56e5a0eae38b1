/*
 * Loads short sounds into an array of MMAPI players and plays at most one at a time, tracked as
 * currentPlayer. loadSounds must run before playSound. It closes any earlier players, then for
 * each name tries MIDI, AMR, WAV and MMF resources in turn and keeps the first that prefetches.
 * playSound is gated by soundEnabled, which starts false, and by whether the current sound is
 * still playing. MainMidlet's exit paths call stopSound and clearSounds.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {

    static void loadSounds(String names[]) {
        String mimeTypes[] = {
            "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"
        };
        String extensions[] = {
            ".mid", ".amr", ".wav", ".mmf"
        };
        closePlayers();
        players = new Player[names.length];
        // Each idle runs the collector and sleeps half a frame between loading steps.
        MainMidlet.idle(MainMidlet.frameDelay >> 1);
        for(int i = 0; i < names.length; i++) {
            players[i] = null;
            // try each format until one can be played
            for(int j = 0; players[i] == null && j < mimeTypes.length; j++)
                try {
                    // Names are resource paths without an extension. Example: "jump" tries
                    // "jump.mid" first.
                    players[i] = Manager.createPlayer(MainMidlet.openResource(new StringBuffer().append(names[i]).append(extensions[j]).toString()), mimeTypes[j]);
                    players[i].prefetch();
                    players[i].realize();
                }
                catch(Exception ignored) {
                    // A player that cannot prefetch is dropped, so the next format is tried.
                    if(players[i] != null)
                        players[i].close();
                    players[i] = null;
                }

            MainMidlet.idle(MainMidlet.frameDelay >> 1);
        }

    }

    static void playSound(int index, boolean loop) {
        // Indexes past the array and sounds that failed to load are ignored.
        if(!soundEnabled || players == null || index >= players.length || players[index] == null)
            return;
        looping = loop;
        // A new sound is ignored while another is playing.
        if(currentPlayer != null && currentPlayer.getState() == Player.STARTED)
            return;
        try {
            // A loop count of -1 repeats until stopped.
            players[index].setLoopCount(looping ? -1 : 1);
            players[index].start();
            currentPlayer = players[index];
        }
        catch(Exception ignored) {
            // On failure the player becomes current so stopSound can stop and rewind it.
            currentPlayer = players[index];
            stopSound();
        }
    }

    static void stopSound() {
        if(currentPlayer != null) {
            looping = false;
            if(currentPlayer.getState() == Player.STARTED)
                try {
                    currentPlayer.stop();
                    // Rewinding makes the next start play from the beginning.
                    currentPlayer.setMediaTime(0);
                }
                catch(Exception ignored) {
                }
            currentPlayer = null;
        }
    }

    static void clearSounds() {
        closePlayers();
    }

    private static void closePlayers() {
        stopSound();
        currentPlayer = null;
        if(players != null) {
            for(int i = 0; i < players.length; i++)
                if(players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }

        }
        // With no array, playSound does nothing until loadSounds runs again.
        players = null;
        System.gc();
    }

    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Disabling stops the current sound at once. Enabling starts nothing by itself.
        if(!soundEnabled)
            stopSound();
    }

    static boolean isSoundEnabled() {
        return soundEnabled;
    }

    private static Player players[];
    private static Player currentPlayer;
    private static boolean looping = false;
    /**
     * Starts false, so nothing plays until setSoundEnabled(true).
     */
    private static boolean soundEnabled = false;

}
