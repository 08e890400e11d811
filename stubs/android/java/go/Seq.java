// Stand-in for gomobile's runtime class go.Seq, which comes with the Go library's build and can't be
// had here. Only the members torrivo.Torrivo uses. There is no Go side to hold references for, so
// nothing is loaded and the reference calls only check their arguments.
package go;

public final class Seq {
    private Seq() {}

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the Go runtime: with no native library there is nothing to load. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
        if (obj == null) throw new NullPointerException("proxy for refnum " + refnum);
    }

    public static void trackGoRef(int refnum, Proxy obj) {
        if (obj == null) throw new NullPointerException("proxy for refnum " + refnum);
    }
}
