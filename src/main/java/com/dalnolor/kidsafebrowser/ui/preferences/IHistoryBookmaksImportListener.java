package com.dalnolor.kidsafebrowser.ui.preferences;

/**
 * Interface for history and bookmark import callback.<br>
 * 
 */
public interface IHistoryBookmaksImportListener {

	/**
	 * To report the progress of the import
	 * 
	 * @param noOfEntriesProcessed
	 * @param totalNoOfEntries
	 * @param noOfEntriesIgnored
	 */
	void onImportProgress(int noOfEntriesProcessed, int totalNoOfEntries, int noOfEntriesIgnored);

	/**
	 * Report the files imports status
	 * 
	 * @param message
	 */
	void onImportDone(String message);

}
