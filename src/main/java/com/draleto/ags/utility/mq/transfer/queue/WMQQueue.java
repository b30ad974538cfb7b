/*
 * Wraps one MQ queue: open() accesses it with role-based options, and send(), receive() and
 * getDepth() use the handle it creates, so they need open() first. For a consumer with async
 * receiving on, open() also starts an inner thread that polls through receive() and getDepth() and
 * hands messages to the listener. That thread shares this object's handle, state and listener, and
 * close() clears the thread's flag before closing the handle.
 */
package com.draleto.ags.utility.mq.transfer.queue;

import com.draleto.ags.utility.log.Log;
import com.google.common.base.Optional;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.nio.charset.StandardCharsets;

public class WMQQueue {
	
	private String name;
	
	private QueueRole role = QueueRole.OBSERVER;
	
	private QueueState state = QueueState.CLOSED;
	
	private MQQueueManager qm;
	
	private MQQueue mqQueue;
	
	/**
	 * Read only in open() and close(), so set it before open().
	 */
	private boolean asyncRecvMsg;
	
	private Optional<AsyncMsgReceiver> asyncMsgReceiver = Optional.absent();
	
	/**
	 * Reused by every put and get; open() sets only the one that matches the role.
	 */
	private MQPutMessageOptions pmo;
	
	private MQGetMessageOptions gmo;
	
	private QueueMsgListener msgListener;
	
	public WMQQueue() {
		pmo = new MQPutMessageOptions();
		gmo = new MQGetMessageOptions();
	}
	
	public WMQQueue(String name) {
		this.name = name;
		pmo = new MQPutMessageOptions();
		gmo = new MQGetMessageOptions();
	}
	
	public WMQQueue(String name, QueueRole role) {
		this.name = name;
		this.role = role;
		pmo = new MQPutMessageOptions();
		gmo = new MQGetMessageOptions();
	}
	
	public WMQQueue(String name, QueueRole role, MQQueueManager qm) {
		this.name = name;
		this.role = role;
		this.qm = qm;
		pmo = new MQPutMessageOptions();
		gmo = new MQGetMessageOptions();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the role
	 */
	public QueueRole getRole() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(QueueRole role) {
		this.role = role;
	}

	/**
	 * @return the state
	 */
	public QueueState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(QueueState state) {
		this.state = state;
	}

	/**
	 * @return the qm
	 */
	public MQQueueManager getQm() {
		return qm;
	}

	/**
	 * @param qm the qm to set
	 */
	public void setQm(MQQueueManager qm) {
		this.qm = qm;
	}
	
	public void setAsyncRecvMsg(boolean asyncRecvMsg) {
		this.asyncRecvMsg = asyncRecvMsg;
	}
	
	public void setMsgListener(QueueMsgListener msgListener) {
		this.msgListener = msgListener;
	}

	/**
	 * open queue
	 */
	public void open() {
		// Errors, including one from a null queue manager, are logged and swallowed with state
		// unchanged, so callers should check getState().
		try {
			// open options and put/get options depend on the queue role
			int openOptions = 0;
			// An observer sets neither put nor get options.
			if (role == QueueRole.PRODUCER) {
				openOptions = 8240;
				pmo.options = 73728;
			} else if (role == QueueRole.CONSUMER) {
				openOptions = 8225;
				gmo.options = 24576;
			} else {
				openOptions = 8224;
			}
			
			mqQueue = this.qm.accessQueue(this.name, openOptions);
			if (mqQueue.isOpen()) {
				this.state = QueueState.OPEN;
				// The thread starts only if setAsyncRecvMsg(true) came before open().
				if (this.role == QueueRole.CONSUMER && this.asyncRecvMsg) {
					this.asyncMsgReceiver = Optional.of(new AsyncMsgReceiver());
					this.asyncMsgReceiver.get().setStart(true);
					this.asyncMsgReceiver.get().start();
				}
			}
		} catch (Exception ex) {
			Log.error(WMQQueue.class.getName(), "open() error", ex);
		}
	}
	
	public void close() {
		try {
			// A second close() does nothing.
			if (this.state != QueueState.CLOSED) {
				if (this.role == QueueRole.CONSUMER && this.asyncRecvMsg && this.asyncMsgReceiver.isPresent()) {
					// The loop ends after its current pass; close() does not wait for the thread.
					this.asyncMsgReceiver.get().setStart(false);
				}
				
				// State is set first, so it is CLOSED even if mqQueue.close() throws.
				this.state = QueueState.CLOSED;
				this.mqQueue.close();
			}
		} catch (Exception ex) {
			Log.error(WMQQueue.class.getName(), "close() error", ex);
		}
	}
	
	/**
	 * A handle that isn't open is only logged; errors reach the caller.
	 */
	public void send(String msg) throws Exception {
		try {
			if (mqQueue.isOpen()) {		
				MQMessage mqMessage = new MQMessage();
				// The bytes are the UTF-8 encoding of msg, as the 1208 character set labels them.
				mqMessage.characterSet = 1208/*UNICODE*/;
				byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
				mqMessage.write(bytes, 0, bytes.length);
				mqQueue.put(mqMessage, pmo);
			} else {
				Log.error(WMQQueue.class.getName(), "queue " + this.name + " is not open");
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public Optional<byte[]> receive() throws Exception {
		try {
			if (mqQueue.isOpen()) {
				MQMessage mqMessage = new MQMessage();
				mqMessage.characterSet = 1208/*UNICODE*/;
				mqQueue.get(mqMessage, gmo);
				// The array is sized to the total length, e.g. a 12-byte message gives a 12-byte
				// array; an empty message gives a present, empty array.
				int msgLength = mqMessage.getTotalMessageLength();
				byte[] data = new byte[msgLength];
				mqMessage.readFully(data, 0, data.length);
				return Optional.of(data);
			} else {
				Log.error(WMQQueue.class.getName(), "queue " + this.name + " is not open");
				return Optional.absent();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Returns 0 with an error log when the handle isn't open.
	 */
	public int getDepth() throws Exception {
		try {
			if (mqQueue.isOpen()) {
				return mqQueue.getCurrentDepth();
			} else {
				Log.error(WMQQueue.class.getName(), "queue " + this.name + " is not open");
				return 0;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Each pass fetches at most one message and logs any error without leaving the loop, so only
	 * setStart(false) ends it.
	 */
	class AsyncMsgReceiver extends Thread {
		
		/**
		 * volatile, so close()'s write from another thread is seen here.
		 */
		private volatile boolean isStart;
		
		public void setStart(boolean isStart) {
			this.isStart = isStart;
		}
		
		@Override
		public void run() {
			try {
				while (this.isStart) {
					try {
						// While state is OPEN, a get runs only above depth 0, e.g. depth 0 skips
						// the pass and the loop tests again at once; once state leaves OPEN,
						// receive() runs regardless of depth.
						if (getDepth() > 0 || state != QueueState.OPEN) {
							Optional<byte[]> msg = receive();
							if (msg.isPresent() && msgListener != null) {
								msgListener.onQueueMessage(name, msg);
							}
						}
					} catch (MQException ex) {
						// Reason 2033 logs a short line without the exception; other reasons log
						// the exception.
						if (ex.getReason() == 2033) {
							Log.error(WMQQueue.class.getName(), "queue " + name + " no message available");
						} else {
							Log.error(WMQQueue.class.getName(), "queue " + name + " receive message error", ex);
						}
					} catch (Exception ex) {
						Log.error(WMQQueue.class.getName(), "queue " + name + " receive message error", ex);
					}
				}
			} catch (Exception ex) {
				Log.error(WMQQueue.class.getName(), "run() error", ex);
			}
		}
	}
}
