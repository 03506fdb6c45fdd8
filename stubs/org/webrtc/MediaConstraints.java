// Substitui org.webrtc.MediaConstraints (io.github.webrtc-sdk:android) nas execuções na JVM.
package org.webrtc;

public class MediaConstraints {
}
