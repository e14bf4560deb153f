/*
 * Plays looping MIDI tracks from /res/sound/, with one lazily created Player per track. A level is
 * kept per slot and applied whenever that slot's player exists or starts.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐和音量。
 * 四个音量槽：0 菜单音乐，1 游戏音乐，2、3 与它们一起设置；volume 是当前音量。
 */
public class SaveData {
	public int volume=30;
	public boolean[] playing=new boolean[2];
	private int[] levels=new int[4];
	private Player[] players=new Player[2];
	public int getVolume() {
		return volume;
	}
	public void setValue(int slot, int level) {
		levels[slot]=level;
		// volume follows whichever slot was set last.
		volume=level;
		// Slots 2 and 3 have no player, so only their level is stored.
		if(slot < players.length) {
			setVolume(slot);
		}
	}
	private void setVolume(int i) {
		if(players[i]!=null) {
			VolumeControl volume=(VolumeControl)players[i].getControl("VolumeControl");
			if(volume!=null) {
				volume.setLevel(levels[i]);
			}
		}
	}
	public void playMusic(int i) {
		// busy is raised while the player is made and started, and it is lowered even on failure
		// because the catch swallows the exception.
		DeviceUtil.busy=true;
		try {
			if(players[i]==null) {
				players[i]=Manager.createPlayer(getClass().getResourceAsStream("/res/sound/"+i+".mid"), "audio/midi");
				// A count of -1 loops the track without end.
				players[i].setLoopCount(-1);
				players[i].realize();
			}
			setVolume(i);
			players[i].start();
			// This is reached only if creation and start did not throw.
			playing[i]=true;
		} catch (Exception e) {
			System.out.println("playMusic error = "+e);
		}
		DeviceUtil.busy=false;
	}
	public void stopMusic(int i) {
		try {
			if(players[i]!=null) {
				players[i].stop();
			}
			playing[i]=false;
		} catch (Exception e) {
			System.out.println("stopMusic error = "+e);
		}
	}
}
