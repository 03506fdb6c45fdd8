// Substitui org.webrtc.VideoDecoderFactory (io.github.webrtc-sdk:android) nas execuções na JVM: só o tipo.
package org.webrtc;

public interface VideoDecoderFactory {
}
