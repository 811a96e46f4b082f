// Stand-in for the native WebRTC engine: named in PeerConnection.Observer; the stand-in never
// reports streams.
package org.webrtc;

public class MediaStream {}
