// Stand-in for the Xray core library's callback interface (libv2ray), written for this project.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
