// Stand-in for the native WebRTC engine: negotiates on paper only. Offers and answers list the
// transceivers and tracks with their directions; a remote description that sends media this side
// receives brings the receiver's track through onAddTrack; once both descriptions are set, the
// connection reports one local candidate and the ICE states CHECKING then CONNECTED. No media
// crosses between the peers.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum KeyType { ECDSA }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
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

            Builder(String url) {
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
                return new IceServer(Collections.singletonList(url), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-line of a description. */
    private static final class Section {
        MediaStreamTrack.MediaType type;
        String mid;
        RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;
    }

    final RTCConfiguration configuration;
    private final Observer observer;
    private final Executor signalingThread;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    // Read and written on the signaling thread only.
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean iceStarted;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signalingThread) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                         RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(mediaType, init.direction, null, Collections.emptyList());
        transceivers.add(t);
        return t;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = track instanceof VideoTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        RtpTransceiver t = new RtpTransceiver(type, RtpTransceiverDirection.SEND_RECV, track, streamIds);
        transceivers.add(t);
        return t.getSender();
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    /**
     * The constraints are ignored in this stub, and every transceiver goes into the offer as it
     * stands; real WebRTC also applies the offer constraints it is given.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\ns=-\r\nt=0 0\r\n");
            for (int i = 0; i < transceivers.size(); i++) {
                RtpTransceiver t = transceivers.get(i);
                if (t.mid == null) t.mid = String.valueOf(i);
                appendSection(sdp, t, t.direction);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
                return;
            }
            StringBuilder sdp = new StringBuilder("v=0\r\ns=-\r\nt=0 0\r\n");
            for (Section s : parse(remoteDescription.description)) {
                RtpTransceiver t = byMid(s.mid);
                appendSection(sdp, t, RtpTransceiverDirection.of(
                        t.direction.sends() && s.direction.receives(),
                        t.direction.receives() && s.direction.sends()));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            // The description is stored with no check against the signaling state and no
            // onSignalingChange call, whereas real WebRTC reports each signaling state change
            // through the observer.
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            startIceOnce();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            // Only the leading v=0 is checked here; real WebRTC parses the whole description and
            // rejects malformed lines.
            if (!sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            remoteDescription = sdp;
            for (Section s : parse(sdp.description)) {
                RtpTransceiver t = byMid(s.mid);
                if (t == null) t = associate(s);
                if (s.direction.sends() && t.direction.receives() && !t.receiving) {
                    t.receiving = true;
                    observer.onAddTrack(t.getReceiver(), new MediaStream[0]);
                }
            }
            sdpObserver.onSetSuccess();
            startIceOnce();
        });
    }

    /**
     * The candidate is dropped and true returned, even before any remote description is set; real
     * WebRTC hands it to ICE and returns false when it cannot be added.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        signalingThread.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    }

    public void dispose() {
        // This only closes; the real dispose also frees the native connection, after which the
        // object must not be used.
        close();
    }

    /** Ties an offered m-line to the first free local transceiver of its kind, or to a new recvonly one. */
    private RtpTransceiver associate(Section s) {
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null && t.mediaType == s.type) {
                t.mid = s.mid;
                return t;
            }
        }
        RtpTransceiver t = addTransceiver(s.type, new RtpTransceiver.RtpTransceiverInit(RtpTransceiverDirection.RECV_ONLY));
        t.mid = s.mid;
        return t;
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private void startIceOnce() {
        if (iceStarted || closed || localDescription == null || remoteDescription == null) return;
        iceStarted = true;
        List<Section> sections = parse(localDescription.description);
        String mid = sections.isEmpty() ? "0" : sections.get(0).mid;
        // A single made-up host candidate is reported and the configured ICE servers are never
        // contacted, unlike real WebRTC, which gathers candidates and reports gathering state
        // changes.
        observer.onIceCandidate(new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local 9 typ host"));
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private static void appendSection(StringBuilder sdp, RtpTransceiver t, RtpTransceiverDirection direction) {
        sdp.append(t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                        ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("a=mid:").append(t.mid).append("\r\n")
                .append("a=").append(direction.attribute()).append("\r\n");
        MediaStreamTrack track = t.getSender().track();
        if (track != null && direction.sends()) {
            for (String stream : t.getSender().streamIds) {
                sdp.append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n");
            }
        }
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                s = new Section();
                s.type = line.startsWith("m=video")
                        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                sections.add(s);
            } else if (s != null && line.startsWith("a=mid:")) {
                s.mid = line.substring("a=mid:".length());
            } else if (s != null) {
                for (RtpTransceiverDirection d : RtpTransceiverDirection.values()) {
                    if (line.equals("a=" + d.attribute())) s.direction = d;
                }
            }
        }
        return sections;
    }
}
