/*
 * Keeps the best score in the RMS store "record" as decimal text. The constructor reads it once
 * into record and raises bestCount. save writes only when bestCount has climbed above that value.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 最好成绩的保存。
 * 纪录存在 RMS 里，程序关闭后仍然保留。
 */
public class SceneView {
	private static final String STORE="record";
	private GameLogic gameLogic;
	private int record;
	public SceneView(GameLogic gameLogic) {
		this.gameLogic=gameLogic;
		try {
			RecordStore store=RecordStore.openRecordStore(STORE, true);
			if(store.getNumRecords() > 0) {
				// Record ID 1 is taken as the only record; if the value is missing or unreadable,
				// record stays 0.
				record=Integer.parseInt(new String(store.getRecord(1)));
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("SceneView load error = "+e);
		}
		// Applying the stored value at once means a fresh GameLogic shows the saved best.
		load();
	}
	/** Takes the stored record into bestCount when it is higher. */
	public void load() {
		if(record > gameLogic.bestCount) {
			gameLogic.bestCount=record;
		}
	}
	/** Stores bestCount when it beats the stored record. */
	public void save() {
		// Scores that only equal the record write nothing.
		if(gameLogic.bestCount <= record) {
			return;
		}
		record=gameLogic.bestCount;
		try {
			RecordStore store=RecordStore.openRecordStore(STORE, true);
			byte[] data=String.valueOf(record).getBytes();
			// Record 1 is rewritten when it exists; otherwise the first record is added.
			if(store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			}else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("SceneView save error = "+e);
		}
	}
}
