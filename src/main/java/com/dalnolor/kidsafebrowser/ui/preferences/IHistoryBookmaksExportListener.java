package com.dalnolor.kidsafebrowser.ui.preferences;

/**
 * Interface for history and bookmark export callback.<br>
 * 
 */
public interface IHistoryBookmaksExportListener {

	/**
	 * To inform the progress of the export
	 * 
	 * @param noOfEntriesProcessed
	 * @param totalNoOfEntries
	 * @param fileNo
	 */
	public void onExportProgress(int noOfEntriesProcessed, int totalNoOfEntries, int fileNo);

	/**
	 * Called when the export is done
	 * 
	 * @param message
	 */
	public void onExportDone(String message);
}
