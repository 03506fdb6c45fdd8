// Substitui org.webrtc.PeerConnectionFactory (io.github.webrtc-sdk:android) nas execuções na JVM:
// nada de código nativo; cria as PeerConnection de negociação (ver PeerConnection.java).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context contexto) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean ativo) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(VideoEncoderFactory fabrica) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory fabrica) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /**
     * Empty here; the real method loads and initializes the native WebRTC library.
     */
    public static void initialize(InitializationOptions opcoes) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Ignores the configuration; only the observer is passed on.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
