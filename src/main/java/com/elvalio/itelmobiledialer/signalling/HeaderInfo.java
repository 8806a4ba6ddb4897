package com.elvalio.itelmobiledialer.signalling;

/**
 * The switch's address state and the header that provisioning gives: every packet to and from the
 * switch after provisioning starts with the header bytes, and media packets with rtpHeaderLength bytes.
 */
public final class HeaderInfo {
	private volatile String switchIp = null;
	private byte[] header = new byte[0];
	private int rtpHeaderLength = 0;

	final synchronized void set(String switchIp, byte[] header, int rtpHeaderLength) {
		this.header = header;
		this.rtpHeaderLength = rtpHeaderLength;
		this.switchIp = switchIp;
	}

	final void invalidate() {
		switchIp = null;
	}

	public final boolean isSwitchIpInvalid() {
		return switchIp == null || switchIp.equals("0.0.0.0");
	}

	public final synchronized byte[] getHeader() {
		return header;
	}

	public final synchronized int getHeaderLength() {
		return header.length;
	}

	public final synchronized int getRtpHeaderLength() {
		return rtpHeaderLength;
	}
}
