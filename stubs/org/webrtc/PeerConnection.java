// Substitui org.webrtc.PeerConnection (io.github.webrtc-sdk:android) nas execuções na JVM.
// Negoceia como o motor nativo, pela sinalização da app: createOffer/createAnswer dão uma SDP de
// data channel, setLocal/RemoteDescription guardam-na, e depois da descrição local sai um candidato
// ICE pelo observer. Não há transporte: os data channels ficam em CONNECTING e nunca abrem.
package org.webrtc;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Unlike the native class, the Observer never gets onSignalingChange, onIceConnectionChange or
 * onIceGatheringChange; only onIceCandidate is called, once per successful setLocalDescription.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState novoEstado);
        void onIceConnectionChange(IceConnectionState novoEstado);
        default void onConnectionChange(PeerConnectionState novoEstado) {}
        void onIceConnectionReceivingChange(boolean recebendo);
        void onIceGatheringChange(IceGatheringState novoEstado);
        void onIceCandidate(IceCandidate candidato);
        void onIceCandidatesRemoved(IceCandidate[] candidatos);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel canal);
        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.urls = List.of(url);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        /**
         * The ICE server list is ignored, while the native configuration uses it for gathering.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /** A "signaling thread": os observers são chamados fora de quem chama, como no motor nativo. */
    static final ExecutorService SINALIZACAO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-sinalizacao");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 4);
    private final String pwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private DataChannel canal;
    private volatile SessionDescription remota;
    private volatile boolean fechada;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remota;
    }

    /**
     * Label and init are ignored, and each call replaces the single tracked channel, so close only
     * reaches the latest one.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        canal = new DataChannel();
        return canal;
    }

    public void createOffer(SdpObserver obs, MediaConstraints constraints) {
        SINALIZACAO.execute(() -> obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
    }

    public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
        SINALIZACAO.execute(() -> {
            SessionDescription r = remota;
            if (r == null || r.type != SessionDescription.Type.OFFER) obs.onCreateFailure("sem oferta remota");
            else obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
        });
    }

    /**
     * The given description is not stored, unlike the native class; one random-port loopback
     * candidate replaces real gathering.
     */
    public void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
        SINALIZACAO.execute(() -> {
            if (fechada) { obs.onSetFailure("PeerConnection fechada"); return; }
            obs.onSetSuccess();
            // recolha ICE depois da descrição local: um candidato host em loopback (nada é ligado)
            int porta = ThreadLocalRandom.current().nextInt(49152, 65535);
            observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + porta + " typ host generation 0 ufrag " + ufrag));
        });
    }

    public void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
        SINALIZACAO.execute(() -> {
            if (fechada) { obs.onSetFailure("PeerConnection fechada"); return; }
            remota = sdp;
            obs.onSetSuccess();
        });
    }

    /**
     * The candidate is ignored; the result only tells whether a remote description is set and the
     * connection is not closed.
     */
    public boolean addIceCandidate(IceCandidate candidato) {
        return remota != null && !fechada;
    }

    public void close() {
        fechada = true;
        if (canal != null) canal.close();
    }

    /** Sem recursos nativos: só garante a conexão fechada. */
    public void dispose() {
        close();
    }

    private String sdp(String setup) {
        return "v=0\r\n"
            + "o=- " + ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\n"
            + "a=setup:" + setup + "\r\na=mid:0\r\na=sctp-port:5000\r\n";
    }
}
