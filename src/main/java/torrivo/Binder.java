package torrivo;

/**
 * Callback implemented on the Java side and invoked from Go with a
 * socket descriptor.
 */
public interface Binder {

	/**
	 * The Go side hands over the socket descriptor as a long.
	 */
	void bindSocket(long fd);
}
