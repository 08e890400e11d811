package torrivo;

import go.Seq;

/**
 * Go mobile bindings for the torrivo library.
 *
 * Exposes:
 *   - `start(serverAddr, token, binder)`
 *   - `stop()`
 */
public abstract class Torrivo {

	private static final class proxyBinder implements Seq.Proxy, Binder {

		private final int refnum;

		@Override
        public final int incRefnum() {
            // Adds a Go reference for this object each time its refnum is passed back to Go.
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

		proxyBinder(int refnum) {
            this.refnum = refnum;
            // Ties the Go reference count to the lifetime of this proxy.
            Seq.trackGoRef(refnum, this);
        }

		@Override
        public native void bindSocket(long fd);

	}

	static {
        // Seq is loaded before the package's own native init runs.
        Seq.touch();
        Torrivo._init();
    }

	private Torrivo() {
    }

	public static void touch() {
    }

	private static native void _init();

	public static native void start(String serverAddr, String token, Binder binder) throws Exception;

	public static native void stop();
}
