// Substitui org.webrtc.EglBase (io.github.webrtc-sdk:android) nas execuções na JVM: sem EGL nem código nativo.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context contexto = new Context() {};
        return () -> contexto;
    }

    Context getEglBaseContext();
}
