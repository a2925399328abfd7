package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music: one looping MIDI track at a time, /music/m_n.mid, at volume 0..100.
 */
public final class GaugeData {

	public static int volume = 60;

	public static GaugeData instance = new GaugeData();

	/**
	 * The track now loaded, -1 before the first.
	 */
	public int track = -1;

	Player midi;

	/**
	 * Selects the track of a scene. The same track keeps playing where it is.
	 */
	public void setStyle(int track) {
		if (track != this.track || midi == null) {
			prepare(track);
		}
	}

	/**
	 * Loads a track from its start, stopped.
	 */
	public void prepare(int track) {
		if (midi != null) {
			midi.close();
			midi = null;
		}
		this.track = track;
		try {
			midi = Manager.createPlayer(getClass().getResourceAsStream("/music/m_" + track + ".mid"), "audio/midi");
			midi.setLoopCount(-1);
			midi.realize();
			midi.prefetch();
		} catch (Exception e) {
			System.out.println("音乐加载出错 " + track);
			midi = null;
		}
	}

	public void applyVolume() {
		if (midi != null) {
			VolumeControl control = (VolumeControl) midi.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	/**
	 * Starts the track at the current volume; at volume 0 it stays silent.
	 */
	public void play() {
		if (midi != null && volume > 0) {
			applyVolume();
			try {
				midi.start();
			} catch (Exception e) {
				System.out.println("音乐播放出错 " + track);
			}
		}
	}

	public void stop() {
		if (midi != null) {
			try {
				midi.stop();
			} catch (Exception e) {
				System.out.println("音乐停止出错 " + track);
			}
		}
	}


	/**
	 * Plays sound effect id, /music/se_id.mid, times times over the music.
	 */
	public void playEffect(int id, int times) {
		try {
			Player effect = Manager.createPlayer(getClass().getResourceAsStream("/music/se_" + id + ".mid"), "audio/midi");
			effect.setLoopCount(Math.max(1, times));
			effect.start();
		} catch (Exception e) {
			System.out.println("音效播放出错 " + id);
		}
	}
}
