/*
 * Holds two independent int codes for a service: a lifecycle state, which starts as stopped, and a
 * connection state, which starts as not connected. The two codes share one numbering space, but
 * each field uses its own subset: 1 to 6 for the lifecycle and -1 and 7 to 9 for the connection.
 * Setters are synchronized and return this, so calls can be chained, as in
 * setStarting().setConnecting(). The getters read without locking. Serialization writes exactly
 * the two ints, in a fixed order.
 */
package dk.melnovex.security.confstat.cmds.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ServiceState implements Externalizable {
	private static final long serialVersionUID = -7129634504303628114L;

	/**
	 * Used only for connState, which is why it is the only negative code.
	 */
	public static final int STATE_NOT_CONNECTED = -1;

	public static final int STATE_RUNNING = 1;

	public static final int STATE_STARTING = 2;

	public static final int STATE_STOPPING = 3;

	public static final int STATE_STOPPED = 4;

	public static final int STATE_SHUTTING_DOWN = 5;

	public static final int STATE_SHUT_DOWN = 6;

	public static final int STATE_CONNECTING = 7;

	public static final int STATE_CONNECTED = 8;

	public static final int STATE_DISCONNECTING = 9;

	public static final int STATE_INITIALIZING = 10;

	private int state = STATE_STOPPED;

	private int connState = STATE_NOT_CONNECTED;

  public boolean isConnected() {
		return connState == STATE_CONNECTED;
	}

	public boolean isConnecting() {
		return connState == STATE_CONNECTING;
	}

	/**
	 * Tests the same value as isNotConnected, so the two always agree.
	 */
	public boolean isDisconnected() {
		return connState == STATE_NOT_CONNECTED;
	}

	public boolean isDisconnecting() {
		return connState == STATE_DISCONNECTING;
	}

	public boolean isNotConnected() {
		return connState == STATE_NOT_CONNECTED;
	}

	public boolean isRunning() {
		return state == STATE_RUNNING;
	}

	public boolean isShutDown() {
		return state == STATE_SHUT_DOWN;
	}

	public boolean isShuttingDown() {
		return state == STATE_SHUTTING_DOWN;
	}

	public boolean isStarting() {
		return state == STATE_STARTING;
	}

	public boolean isStopped() {
		return state == STATE_STOPPED;
	}

	public boolean isStopping() {
		return state == STATE_STOPPING;
	}

	/**
	 * Must read in the same order as writeExternal writes, state then connState. Any int is
	 * accepted without checking its range.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		state = in.readInt();
		connState = in.readInt();
	}

	/**
	 * Like every setter here, this changes only one of the two fields and leaves the other as it
	 * was.
	 */
	public synchronized ServiceState setConnected() {
		connState = STATE_CONNECTED;
		return this;
	}

	public synchronized ServiceState setConnecting() {
		connState = STATE_CONNECTING;
		return this;
	}

	public synchronized ServiceState setDisconnected() {
		connState = STATE_NOT_CONNECTED;
		return this;
	}

	public synchronized ServiceState setDisconnecting() {
		connState = STATE_DISCONNECTING;
		return this;
	}

	public synchronized ServiceState setNotConnected() {
		connState = STATE_NOT_CONNECTED;
		return this;
	}

	public synchronized ServiceState setShutDown() {
		state = STATE_SHUT_DOWN;
		return this;
	}

	public synchronized ServiceState setShuttingDown() {
		state = STATE_SHUTTING_DOWN;
		return this;
	}

	public synchronized ServiceState setStarted() {
		state = STATE_RUNNING;
		return this;
	}

	public synchronized ServiceState setStarting() {
		state = STATE_STARTING;
		return this;
	}

	public synchronized ServiceState setStopped() {
		state = STATE_STOPPED;
		return this;
	}

	public synchronized ServiceState setStopping() {
		state = STATE_STOPPING;
		return this;
	}

  @Override
  public String toString() {
    // Appends the lifecycle label first and then the connection label. For example, state 1 with
    // connState 8 gives "Running::Connected", and a new object gives "Stopped::Disconnected". A
    // lifecycle value with no label, such as 10, leaves only the connection part.
    StringBuffer sb = new StringBuffer();
    if (isRunning()) {
      sb.append("Running::");
    }
    if (isShutDown()) {
      sb.append("Shut down::");
    }
    if (isShuttingDown()) {
      sb.append("Shutting down::");
    }
    if (isStarting()) {
      sb.append("Starting::");
    }
    if (isStopped()) {
      sb.append("Stopped::");
    }
    if (isStopping()) {
      sb.append("Stopping::");
    }
    if (isConnecting()) {
      sb.append("Connecting");
    }
    if (isDisconnecting()) {
      sb.append("Disconnecting");
    }
    if (isConnected()) {
      sb.append("Connected");
    }
    if (isDisconnected()) {
      sb.append("Disconnected");
    }
    return sb.toString();
  }

  /**
   * Writes state first, then connState, to match readExternal.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(state);
		out.writeInt(connState);
	}
}
