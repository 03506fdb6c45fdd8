// Substitui org.webrtc.DefaultVideoDecoderFactory (io.github.webrtc-sdk:android) nas execuções na JVM:
// o P2P só usa data channels, nenhum vídeo é decodificado.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context contexto) {
    }
}
