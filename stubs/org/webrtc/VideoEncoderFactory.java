// Substitui org.webrtc.VideoEncoderFactory (io.github.webrtc-sdk:android) nas execuções na JVM: só o tipo.
package org.webrtc;

public interface VideoEncoderFactory {
}
