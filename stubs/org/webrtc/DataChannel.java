// Substitui org.webrtc.DataChannel (io.github.webrtc-sdk:android) nas execuções na JVM.
// Não há transporte (nem ICE nem SCTP): o canal fica em CONNECTING e nunca abre, por isso os
// pedidos de chunk do P2PService seguem para o caminho HTTP entre peers.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private volatile State estado = State.CONNECTING;
    private volatile Observer observer;

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public State state() {
        return estado;
    }

    /**
     * Always 0 here; the real channel reports the bytes queued but not yet sent.
     */
    public long bufferedAmount() {
        return 0;
    }

    /** Sem transporte nada é enviado (o canal nunca está OPEN). */
    public boolean send(Buffer buffer) {
        return false;
    }

    public void close() {
        if (estado == State.CLOSED) return;
        estado = State.CLOSED;
        Observer o = observer;
        if (o != null) PeerConnection.SINALIZACAO.execute(o::onStateChange);
    }

    /** Sem recursos nativos: só garante o canal fechado. */
    public void dispose() {
        close();
    }
}
