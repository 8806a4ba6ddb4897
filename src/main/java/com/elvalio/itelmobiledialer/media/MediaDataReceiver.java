/*
 * Receives call audio over UDP, reorders packets by sequence number in a ten-slot ring, and
 * decodes their 10- and 2-byte frames into 8 kHz mono 16-bit PCM for a streaming AudioTrack. The
 * constructor starts the thread, which waits paused until resumeReceiving, then rereads the media
 * socket and resets the ring. run receives into the next slot, drops repeats and calls
 * insertPacket, which sorts the new packet in and plays all but the newest five. While ringback is
 * active, a looped asset tone plays instead.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SignallingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class MediaDataReceiver extends Thread {

	/**
	 * Size of each slot buffer and of the receive packet; DatagramSocket truncates longer
	 * datagrams to it.
	 */
	private static final int RTP_MAX_PLENGTH = 212;
	
	/**
	 * Reset to 6000*gainFactor/5 (1200 at gainFactor 1) while smoothedLevel exceeds
	 * energyThreshold, else counted down by one per examined sample.
	 */
	public static int comfortNoiseCount = 0;
	
	private int ringbackOffset = 0;
	private int ringbackLength = 0;

	byte[] ringbackTone;
	// Constants for samsung speaker routine
	
	double smoothedLevel;
	double energyThreshold = 200;
	
	int gainFactor = 1;
	private final boolean isSamsung = (Build.VERSION.SDK_INT >= 14 && (Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-") || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-")));
	
	private AudioManager audioManager;
	private int readIndex;
	private int writeIndex; // read and write indices. Indices wrap back from
							// the end. For examples 7, 8, 9, 0, 1, 2
	private final int[] seqHistory;
	private int[] sequenceNumbers; // Sequence number of each packet in Nth
									// position
	private int[] packetLengths; // stores packet length of the buffer of Nth
									// position
	private byte[][] packetBuffers; // this buffer stores each of the packet's
									// data

	private int playedPackets;

	private Object lock;

	DatagramSocket socket;

	/**
	 * Counts 160 bytes per decoded 80-sample frame; every access locks MediaDataReceiver.class.
	 */
	public static synchronized int getDecodedByteCount() {
		return decodedByteCount;
	}

	public static synchronized void resetDecodedByteCount() {
		decodedByteCount = 0;
	}

	private static int decodedByteCount = 0;

	private boolean hasRtpHeader = false;
	private int rtpHeaderLength;

	private final int channelCount = 1;
	private int sampleOffset = 0;
	private AudioTrack audioTrack;
	private short[] pcmBuffer = new short[80];
	
	private float maxVolume = AudioTrack.getMaxVolume();

	private SignallingManager callManager;

	private volatile boolean paused;
	private boolean resumed;

	// Audio codec specific object
	private AudioInterface audioInterface;

	private volatile boolean running;

	File dumpFile = new File("sdcard/test.raw");
	FileOutputStream out;
	private byte[] frameBuffer = new byte[160];

	public MediaDataReceiver(SignallingManager signallingManager) {
		super("MediaDataRecv");
		this.running = false;
		this.hasRtpHeader = false;
		this.paused = true;
		
		audioManager = (AudioManager) signallingManager.getContext().getSystemService(Context.AUDIO_SERVICE);

		this.lock = new Object();

		audioInterface = AudioInterface.getInstance();
		callManager = signallingManager;

		hasRtpHeader = SignallingManager.getConfig().getHeaderLength() > 0;

		seqHistory = new int[20];
		sequenceNumbers = new int[10];
		packetLengths = new int[10];
		packetBuffers = new byte[10][];

		for (int i = 0; i < 10; i++) {
			packetBuffers[i] = new byte[RTP_MAX_PLENGTH];
		}

		// insertPacket plays slots only while more than this many lie between readIndex and
		// writeIndex.
		playedPackets = 5;

		rtpHeaderLength = SignallingManager.getConfig().getRtpHeaderLength();
		
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		
		audioTrack.setStereoVolume(maxVolume, maxVolume);

		start();
	}

	/**
	 * Swaps all three per-slot arrays together so a slot's number, length and data stay matched.
	 */
	private void swapSlots(int pos1, int pos2) {
		int tSeq = sequenceNumbers[pos1];
		sequenceNumbers[pos1] = sequenceNumbers[pos2];
		sequenceNumbers[pos2] = tSeq;

		int tLen = packetLengths[pos1];
		packetLengths[pos1] = packetLengths[pos2];
		packetLengths[pos2] = tLen;

		byte[] tPkt = packetBuffers[pos1];
		packetBuffers[pos1] = packetBuffers[pos2];
		packetBuffers[pos2] = tPkt;
	}

	/**
	 * While RingingController.isRinging is set, the frame is discarded without decoding or
	 * counting.
	 */
	private void decodeAndPlay(byte[] pkt, int frameOffset, int framelength) {
		if (RingingController.isRinging == false) {
			audioInterface.decode(pkt, frameOffset, framelength, pcmBuffer,
					sampleOffset);
			synchronized (MediaDataReceiver.class) {
				decodedByteCount += 160;
			}

			sampleOffset++;
			
			if(isSamsung) {
				double min = 30000;
				for(int i = 0; i < 80; i+=5) {
					smoothedLevel = 0.97 * smoothedLevel + 0.03 * Math.abs(pcmBuffer[i]);
	
					if(smoothedLevel < min) {
						min = smoothedLevel;
					}
	
					if(smoothedLevel > energyThreshold) {
						comfortNoiseCount = 6000 * gainFactor / 5;
					} else if(comfortNoiseCount > 0) {
						comfortNoiseCount -= 1;
					}
	
				}
	
				// amplify by 5, clipping samples that would overflow
				for(int i = 0; i < 80; i++) {
					// 6550 × 5 = 32750 still fits a short, so larger magnitudes are pinned to
					// ±32750 rather than wrapping.
					if(pcmBuffer[i] > 6550) {
						pcmBuffer[i] = 32750;
					} else if(pcmBuffer[i] < -6550) {
						pcmBuffer[i] = -32750;
					} else {
						pcmBuffer[i] = (short) (pcmBuffer[i] * 5);
					}
				}
	
				// At gainFactor 1, c = 0.0008: threshold 200 with min 500 (above 400) becomes
				// 0.0008×500 + 0.9992×200 = 200.24.
				double c = 80.0 / (100000 * gainFactor);
	
				if(min > energyThreshold * 2 || (min < energyThreshold / 2)) {
					energyThreshold = c * min + (1 - c) * energyThreshold;
				}
			}
			
			audioTrack.write(pcmBuffer, 0, 80);
			sampleOffset = 0;
		}
	}

	/**
	 * Claims the slot run has just filled and insertion-sorts it back toward readIndex, then plays
	 * slots in order. The slot at readIndex was played last and never moves; its number is the gap
	 * reference.
	 */
	private void insertPacket(int seqNum, int packetLength) {
		writeIndex = (writeIndex + 1) % 10;
		packetLengths[writeIndex] = packetLength; // length of the packet
		sequenceNumbers[writeIndex] = seqNum;
		if (writeIndex >= readIndex) {
			for (int i = writeIndex; i > readIndex + 1; i--) {
				if (sequenceNumbers[i] < sequenceNumbers[i - 1]) {
					swapSlots(i, i - 1);
				} else {
					break;
				}
			}
		} else {
			int i;
			for (i = writeIndex; i > 0; i--) {
				if (sequenceNumbers[i] < sequenceNumbers[i - 1]) {
					swapSlots(i, i - 1);
				} else {
					break;
				}
			}
			// Wrapped ring: after slot 0, compare across the seam with slot 9 and keep sorting
			// down to readIndex+1.
			if (i == 0 && readIndex + 1 < 10
					&& sequenceNumbers[0] < sequenceNumbers[9]) {
				swapSlots(0, 9);
				for (i = 9; i > readIndex + 1; i--) {
					if (sequenceNumbers[i] < sequenceNumbers[i - 1]) {
						swapSlots(i, i - 1);
					} else {
						break;
					}
				}
			}
		}

		// Till now packets are ordered inside the buffer
		// Decode them if we have reached the desired limit of received packets
		int i = playedPackets;
		int maxSeqNumLocation;
		// Ring distance 0–9: readIndex 8 and writeIndex 3 give -5 + 10 = 5.
		maxSeqNumLocation = writeIndex - readIndex;
		if (maxSeqNumLocation < 0) {
			maxSeqNumLocation += 10;
		}

		// Distance 7 plays two slots and leaves 5. Each insert adds one slot, so distance never
		// exceeds 6 here and the next receive slot never reaches readIndex.
		for (; i < maxSeqNumLocation; i++) {
			int lowerSeq = sequenceNumbers[readIndex];
			readIndex = (readIndex + 1) % 10;
			// A slot plays once per sequence step from the previous one, at most twice: after 100,
			// 101 plays once, 102 or 150 twice, and 100 or lower not at all.
			if (sequenceNumbers[readIndex] - lowerSeq > 2) {
				lowerSeq = sequenceNumbers[readIndex] - 2;
			}
			while (lowerSeq < sequenceNumbers[readIndex]) {

				// Decode the packet and play
				int playlength = packetLengths[readIndex];
				// frames start after the 12-byte RTP fixed header
				int frameOffset = 12;
				byte[] pkt = packetBuffers[readIndex];
				int packetOffset = rtpHeaderLength;

				int pSize = playlength - rtpHeaderLength;
				int framelength;

				// The last two bytes hold the sequence number, so they are excluded, and frames
				// start at rtpHeaderLength.
				if (hasRtpHeader) {
					pSize -= 2;
					frameOffset = 0;
				} else if (pSize > 0 && (pkt[packetOffset] & 0x20) > 0) {
					pSize -= (pkt[pSize - 1 + packetOffset] & 0xFF);
				}

				// With hasRtpHeader false, rtpHeaderLength 0, no padding and length 32, 10-byte
				// frames are decoded at 12 and 22, and no 2-byte frames follow.
				while (frameOffset + 10 - 1 < pSize) {
					framelength = 10;
					decodeAndPlay(pkt, frameOffset + packetOffset, framelength);
					frameOffset += framelength;
				}

				while (frameOffset + 1 < pSize) {
					framelength = 2;
					decodeAndPlay(pkt, frameOffset + packetOffset, framelength);
					frameOffset += framelength;
				}

				lowerSeq++;
			}
		}
	}

	private int unusedCount = 0;

	/**
	 * Packet bytes stay in place; only numbers, lengths and indices are cleared.
	 */
	private void resetBuffers() {
		for (int i = 0; i < 10; i++) {
			sequenceNumbers[i] = 0;
			packetLengths[i] = 0;
		}
		readIndex = 0;
		writeIndex = 0;

		sampleOffset = 0;

		audioTrack.flush();
		audioTrack.play();
		
		ringbackTone = loadRingbackTone();
	}

	/**
	 * Reads the whole asset in one read sized by available(); on IOException it returns null, so
	 * run skips ringback.
	 */
	private byte[] loadRingbackTone() {
		byte[] tone = null;
		
		try {
			InputStream ins = callManager.getContext().getAssets().open("rbt.g729");
			ringbackLength = ins.available();

			tone = new byte[ringbackLength];

			ins.read(tone);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
			tone = null;
		}
		
		return tone;
	}

	public final void restartPlayback() {
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.play();
	}

	public final void setSocket(DatagramSocket s) {
		this.socket =  s;
	}

	public final void pauseReceiving() {
		paused = true;
	}

	public final void resumeReceiving() {
		synchronized (lock) {
			resumed = true;
			lock.notify();
		}
	}

	/**
	 * Acts only while run is active; the interrupt ends a paused wait before the join.
	 */
	public final void stopThread() {
		if(running){
			running = false;
			try {
				interrupt();
				this.join();
				Log.d("MobileDialer", this.getName() + " exited successully.");
			} catch (InterruptedException e) {
		
			}
		
		audioTrack.stop();
		audioTrack.release();
		audioTrack = null;
		}
	}
	
	public final void enableBluetoothSco() {
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}
	
	public final void disableBluetoothSco() {
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}
	
	public final void enableSpeakerphone() {
		audioManager.setSpeakerphoneOn(true);
		
	}
	
	public final void disableSpeakerphone() {
		audioManager.setSpeakerphoneOn(false);
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		running = true;
		DatagramPacket packet = new DatagramPacket(new byte[RTP_MAX_PLENGTH], RTP_MAX_PLENGTH);
		socket = callManager.mediaSocket;
		int seqNum;
		
		boolean saveSequence;
		
		try {
			out = new FileOutputStream(dumpFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		while (running) {
			// Checked before the pause, so once resetBuffers has loaded a tone, ringback plays
			// even while receiving is paused.
			if (callManager.ringbackActive && ringbackTone != null) {
				audioInterface.decode(ringbackTone, ringbackOffset,10, pcmBuffer, sampleOffset);
				audioTrack.write(pcmBuffer, 0, 80);
				// With length 1000, offset 990 plays last, then the offset returns to 0.
				ringbackOffset = (ringbackOffset < ringbackLength - 10)?( ringbackOffset + 10):0;
				sampleOffset = 0;

				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
				continue;
			}

			// paused starts true, so the thread first blocks here until resumeReceiving.
			if (paused) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.pause();
				}
				synchronized (lock) {
					try {
						// a resume that came before the wait is not lost
						while (!resumed) lock.wait();
					} catch (InterruptedException e) {

					} finally {
						this.paused = false;
					}
				}

				// Reread on every resume, replacing any socket given to setSocket.
				socket = callManager.mediaSocket;
				resetBuffers();
			}
			int packetLength;
			// The slot insertPacket claims next; a dropped packet leaves writeIndex alone, so the
			// slot is reused.
			byte[] buf = packetBuffers[(writeIndex + 1) % 10];
			packet.setData(buf);

			try {
				socket.receive(packet);
			} catch (Exception e) {
				Log.e("MobileDialer", e.getMessage(), e);
				continue;
			}

			// get packet length
			packetLength = packet.getLength();

			// Too short for the sequence field: two trailing bytes in one mode, bytes 2–3 in the
			// other.
			if (packetLength < (hasRtpHeader ? 2 : 4)) {
				continue;
			}

			saveSequence = false;

			// Get the sequence number
			if (hasRtpHeader) {
				// Little-endian from the last two bytes: trailing 0x34 0x12 gives 0x1234.
				seqNum = ((buf[packet.getLength() - 1] & 0xFF) << 8)
						| (buf[packet.getLength() - 2] & 0xFF);
			} else {
				seqNum = ((buf[2] & 0xFF) << 8)
						| (buf[3] & 0xFF);
			}

			// hash can be generated here
			int slot = seqNum % 20;
			// A number equal to the one stored for its slot in seqHistory is a repeat and dropped;
			// 41 and 61 share slot 1, so 61 evicts 41.
			if (seqHistory[slot] != seqNum) {
				saveSequence = true;
				seqHistory[slot] = seqNum;
			}

			// Store the sequence number
			if (saveSequence) {
				insertPacket(seqNum, packetLength);
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
