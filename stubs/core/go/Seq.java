// Stand-in for gomobile's go.Seq (the Go bridge of the Xray core library), written for this project.
package go;

import android.content.Context;

public final class Seq {
    private Seq() {}

    /** The stand-in core needs no Android context; the call is accepted and ignored. */
    public static void setContext(Context context) {}
}
