// Stand-in for the native WebRTC engine: named in PeerConnection.Observer; the stand-in never
// opens data channels.
package org.webrtc;

public class DataChannel {}
