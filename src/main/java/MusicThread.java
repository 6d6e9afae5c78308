import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Background loader/player for the MIDI soundtrack. Polls the engine for a play
 * request, loads the requested track when it differs from the loaded one, and
 * starts playback.
 */
final class MusicThread implements Runnable {
	/**
	 * Loads one soundtrack entry from the app jar and turns it into a MIDI player.
	 *
	 * @param trackIndex index into the Effects track tables
	 */
	public final synchronized void loadTrack(final int trackIndex) {
		try {
			// The whole file is read into memory using the size table entry, and the player is
			// built from that copy.
			Effects.setTrackStream(new DataInputStream(this.getClass().getResourceAsStream(Effects.getTrackFiles()[trackIndex])));
			Effects.setTrackData(new byte[Effects.getTrackSizes()[trackIndex]]);
			Effects.getTrackStream().readFully(Effects.getTrackData());
			Effects.setPlayer(Manager.createPlayer(new ByteArrayInputStream(Effects.getTrackData()), "audio/midi"));
			Effects.getPlayer().realize();
			((VolumeControl)Effects.getPlayer().getControl("VolumeControl")).setLevel(25);
			Effects.getPlayer().addPlayerListener(new PlayerListener() {
				public final synchronized void playerUpdate(final Player inst, final String event, final Object eventData) {
					if (event == PlayerListener.END_OF_MEDIA && Effects.getLoadedTrack() != 1) {
						Effects.setMusicState(0);
					}
				}
			});

			// Set only after the load succeeds; a failed load keeps the old index, so the next
			// request loads again.
			Effects.setLoadedTrack(trackIndex);
		} catch (final Exception ex) {
		}
	}

	public final void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (true) {
			try {
				while (true) {
					if (Effects.isPlayRequested()) {
						// A new track is loaded; a request for the playing track rewinds it
						// instead.
						if (Effects.getRequestedTrack() != Effects.getLoadedTrack()) {
							Effects.setMusicState(0);
							this.loadTrack(Effects.getRequestedTrack());
						} else if (Effects.getPlayer().getState() == Player.STARTED) {
							Effects.getPlayer().stop();
							Effects.getPlayer().setMediaTime(0L);
						}
						Effects.getPlayer().prefetch();
						Effects.getPlayer().start();
						Effects.setPlayRequested(false);
					}

					Thread.sleep(5L);
				}
			} catch (final Exception ex) {
				Effects.setPlayRequested(false);
			}
		}
	}
}
