// Substitui org.webrtc.MediaStream (io.github.webrtc-sdk:android) nas execuções na JVM:
// só o tipo, que aparece em PeerConnection.Observer (não há áudio nem vídeo aqui).
package org.webrtc;

public class MediaStream {
}
