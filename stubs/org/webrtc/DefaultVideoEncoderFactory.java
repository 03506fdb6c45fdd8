// Substitui org.webrtc.DefaultVideoEncoderFactory (io.github.webrtc-sdk:android) nas execuções na JVM:
// o P2P só usa data channels, nenhum vídeo é codificado.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context contexto, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
