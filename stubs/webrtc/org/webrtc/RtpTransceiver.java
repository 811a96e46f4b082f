// Stand-in for the native WebRTC engine: a sender/receiver pair with a direction and an m-line id.
package org.webrtc;

import java.util.List;
import java.util.UUID;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }

        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        /** The SDP attribute: sendrecv, sendonly, recvonly or inactive. */
        String attribute() { return name().replace("_", "").toLowerCase(java.util.Locale.US); }

        static RtpTransceiverDirection of(boolean send, boolean recv) {
            return send ? (recv ? SEND_RECV : SEND_ONLY) : (recv ? RECV_ONLY : INACTIVE);
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    volatile RtpTransceiverDirection direction;
    String mid;
    /** Set once onAddTrack has delivered the receiver's track. */
    boolean receiving;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction,
                   MediaStreamTrack track, List<String> streamIds) {
        this.mediaType = mediaType;
        this.direction = direction;
        sender = new RtpSender(track, streamIds);
        String remoteId = UUID.randomUUID().toString();
        receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(remoteId, null) : new AudioTrack(remoteId));
    }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public boolean setDirection(RtpTransceiverDirection direction) {
        // Stores the direction and reports success; no renegotiation is signalled, whereas in real
        // WebRTC a direction change fires onRenegotiationNeeded on the connection's observer.
        this.direction = direction;
        return true;
    }
}
