package se.cytatia.bim.http.model.control;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.cytatia.bim.util.DateTimeUtil;

/**
 * FIFO queue in which only the head message is in flight at any time. The head stays in the list
 * while it is being sent and is removed only once it reports back through onMessageHandled.
 */
public class ServerMessageQueue implements ServerMessageListener {

	private static final String TAG = "ServerMessageQueue";

	private static final boolean DEBUG = false;
	private static final boolean DEBUG_VERBOSE_HISTORY = true;
	static boolean DEBUG_ATTACH_STACKTRACE = false;

	private final LinkedList<ServerMessage> mMessages = new LinkedList<ServerMessage>();

	private volatile boolean mPauseCommunication;
	private List<String> mHistory;
	// Head message that has been sent and has not yet reported back; guarded by mMessages.
	private ServerMessage mSending;

	private void add(ServerMessage message) {
		if (DEBUG_ATTACH_STACKTRACE) {
			Thread thread = Thread.currentThread();
			StackTraceElement[] trace = thread.getStackTrace();
			message.attachStackTrace(Arrays.toString(trace));
		}

		synchronized (mMessages) {
			mMessages.add(message);

			// A size of 1 means nothing was in flight, so this thread has to start sending.
			// Otherwise the onMessageHandled callback of the current head will pick the new
			// message up later.
			if (mMessages.size() == 1) { // First message i.e. list was empty
				sendNextMessage();
			}
		}
	}

	private void addExclusive(ServerMessage exclusiveMessage) {
		// Cancelling and adding are two separate locked steps, so another message with the same
		// name can slip in between them.
		cancelOngoingAndQueuedMessages(exclusiveMessage.getName());
		add(exclusiveMessage);
	}

	private void addIfNotExists(ServerMessage message) {
		boolean isFound = false;

		synchronized (mMessages) {
			for (ServerMessage m : mMessages) {
				// The check ignores case, unlike cancelOngoingAndQueuedMessages, which compares
				// names exactly. The scan also covers the head message that is currently being
				// sent.
				if (m.getName().equalsIgnoreCase(message.getName())) {
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				add(message);
			}
		}
	}

	private void addToHistory(String message) {
		// History recording is disabled
	}

	private String prependTime(String message) {
		long epochTime = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		builder.append(DateTimeUtil.getUnspecifiedTimeZoneFullDateTime(epochTime)).append(" ").append(message);
		return builder.toString();
	}

	/**
	 * Reads the paused flag without holding the lock. A head that is still in flight is not sent
	 * a second time.
	 */
	private void sendNextMessage() {
		if (!mPauseCommunication) {
			synchronized (mMessages) {
				if (mMessages.size() > 0 && mMessages.getFirst() != mSending) {
					mSending = mMessages.getFirst();
					mSending.send(this);
				}
			}
		}
	}

	private String toOnelineString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");

		synchronized (mMessages) {
			for (ServerMessage message : mMessages) {
				builder.append(" ").append(message.getName());
			}
		}

		builder.append(" ]");

		return builder.toString();
	}

	public void cancelOngoingAndQueuedMessages(String messageName) {
		synchronized (mMessages) {
			Iterator<ServerMessage> it = mMessages.iterator();

			while (it.hasNext()) {
				ServerMessage next = it.next();
				// Also cancels the head message if it is in flight. The head stays in the list
				// until it reports back through onMessageHandled, which then sends the next one.
				if (messageName.equals(next.getName())) {
					next.cancel();
					if (next != mMessages.getFirst()) {
						it.remove();
					}
				}
			}
		}
	}

	void clearHistory() {
		if (mHistory != null) {
			mHistory.clear();
		}
	}

	List<String> getHistory() {
		return mHistory;
	}

	ServerMessage getMessage(int index) {
		ServerMessage message = null;
		synchronized (mMessages) {
			// Returns null for any out-of-range index instead of throwing.
			if (index < mMessages.size() && index >= 0) {
				message = mMessages.get(index);
			}
		}
		return message;
	}

	@Override
	public void onMessageHandled(ServerMessage message) {
		synchronized (mMessages) {
			mMessages.remove(message);
			if (mSending == message) {
				mSending = null;
			}
		}

		// Runs outside the lock. Calling this after removing the head starts the next message, if
		// there is one.
		sendNextMessage();
	}

	public void queue(ServerMessage message) {
		queue(message, MessagePolicy.DEFAULT);
	}

	public void queue(ServerMessage message, MessagePolicy policy) {
		switch (policy) {
			case DEFAULT:
				add(message);
				break;
			case REPLACE:
				addExclusive(message);
				break;
			case IGNORE_IF_ONGOING:
				addIfNotExists(message);
				break;
			case FAST_LANE:
				// Sent with a null listener, so it never enters the list, and the completion of a
				// FAST_LANE message never advances the queue.
				message.send(null);
				break;
			default:
				break;
		}
	}

	void setCommunicationPaused(boolean paused) {
		mPauseCommunication = paused;
		// Resuming sends the current head unless it is already being sent. Pausing does not stop
		// a message that is already being sent.
		if (!paused) {
			sendNextMessage();
		}
	}

	public String toDebugString() {
		StringBuilder builder = new StringBuilder();

		synchronized (mMessages) {
			builder.append("--- Message queue diagnostics ---\n")
					.append(mPauseCommunication ? "Queue is paused" : "Queue is active")
					.append("\nSize: ").append(mMessages.size());

			for (int i = 0; i < mMessages.size(); i++) {
				ServerMessage message = mMessages.get(i);
				builder.append("\n").append(i).append(": ").append(message.toString());
			}
		}

		return builder.toString();
	}
}
