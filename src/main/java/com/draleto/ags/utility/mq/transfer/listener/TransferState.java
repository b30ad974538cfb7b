/*
 * The three connection states passed to TransferStateListener.onStatus.
 */
package com.draleto.ags.utility.mq.transfer.listener;

public enum TransferState {
	CONNECTED, DISCONNECT, CONNECTING
}
