/**
 * Base for objects backed by a shared MailConnection state.
 */
public abstract class StatefulBase {

	public MailConnection state;

	public StatefulBase(MailConnection state) {
		// A null state is replaced with a new MailConnection so state is never null.
		if (state == null) {
			state = new MailConnection();
		}
		this.state = state;
	}

	public final boolean isEnabled() {
		return state.enabled;
	}

	/** Bytes read from and written to the server, for the traffic counters. */
	public final int getBytesIn() {
		return state.bytesRead;
	}

	public final int getBytesOut() {
		return state.bytesWritten;
	}
}
