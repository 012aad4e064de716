/*
 * Runs the outgoing side of a call on its own thread. It opens a UDP socket, starts an RtpReceiver
 * on that same socket, sends three keep-alive datagrams 100 ms apart, then loops while the
 * sender's running flag is set. Each transmitting pass reads packetSamples of microphone audio in
 * frames of samplesPerFrame, encodes it natively, may add padding to the length, and sends either
 * the whole RTP packet or only its payload, depending on mode. When transmitting is off, each pass
 * sleeps 500 ms. After the loop it closes the socket and marks the sender finished, so the native
 * session can be closed.
 */
package com.selsafen.sip.media;

import com.selsafen.sip.events.RtpPacket;
import com.selsafen.sip.receiver.RtpReceiver;
import com.selsafen.ui2.DialerActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class RtpSender implements Runnable {
    /**
     * sender supplies the recorder, the settings and the native encoder. receiver is the player to
     * which the RtpReceiver hands incoming audio. Both may be the same instance.
     */
    final RtpPlayer sender;
    final RtpPlayer receiver;

    public RtpSender(RtpPlayer sender, RtpPlayer receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    @Override
    public final void run() {

        int blockSize;
        short[] pcm = new short[4048];
        byte[] encoded = new byte[4048];
        // With the counter reset to 0, the first periodic keep-alive goes out on the 101st
        // transmitting pass and then every 99 passes.
        this.sender.keepAliveCounter = 0;

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
        // The receiver reads from the same socket, so replies sent to this local port reach it. It
        // is started before the first keep-alive goes out.
        new RtpReceiver(socket, this.receiver, RtpPlayer.mode).start();
            DatagramPacket keepAlive = new
                DatagramPacket(this.sender.keepAlivePacket,
                        this.sender.keepAlivePacket.length,
                        this.sender.remoteAddress,
                        this.sender.remotePort);

            socket.send(keepAlive);
            Thread.sleep(100);
            socket.send(keepAlive);
            Thread.sleep(100);
            socket.send(keepAlive);

        } catch (Exception e) {
        }


        byte[] packetBuffer = new byte[2048];
        // One packet object is reused for the whole call. Its payload type comes from preferences,
        // and timestamp and sequence number are rewritten on each pass.
        RtpPacket rtpPacket = new RtpPacket(packetBuffer);
        rtpPacket.setPayloadType(RtpPlayer.payloadType);

        // Starts from wall-clock milliseconds and advances by packetSamples per packet, for
        // example by 1760 each time.
        long timestamp = System.currentTimeMillis();
        int sequence = 1;
        int randomCounter = 0;

        while (this.sender.running) {

            int samplesRead = 0;
            int offset;

            if(this.sender.randomPadding) {

                // With per-packet padding on, the packet size is picked again from pendingList
                // every 30 passes.
                if(randomCounter == 30){
                    this.sender.packetSamples = Integer.parseInt(DialerActivity.pendingList.get(RtpPlayer.randomInRange(0, DialerActivity.pendingList.size()-1))) * this.sender.samplesPerFrame;
                    randomCounter = 0;
                }

                randomCounter++;
            }

            if(RtpPlayer.transmitting) {

                // Guards against a pendingList entry of "0", which would give zero samples.
                if(this.sender.packetSamples == 0){
                    this.sender.packetSamples = 1760;
                }

                // Reads frames into pcm at a growing offset; 1760 samples take 1760/160 = 11
                // reads. packetSamples must stay within the 4048 samples that pcm can hold.
                for (offset = 0; offset < this.sender.packetSamples; offset += this.sender.samplesPerFrame) {
                    blockSize = this.sender.audioRecord.read(pcm, offset, this.sender.samplesPerFrame);
                    samplesRead += blockSize;
                }

                        // Returns the number of encoded bytes in encoded. samplesRead is passed as
                        // both the size and the data argument.
                        int length = this.sender.encode(this.sender.nativeHandle, pcm, 0, encoded, samplesRead, samplesRead, 0);

                        // Padding only extends length, so the extra bytes are whatever encoded
                        // already holds past the codec output.
                        if(this.sender.randomPadding) {
                            length += RtpPlayer.randomInRange(1,9);
                        }
                        if(this.sender.perCallPadding){
                            if(!this.sender.paddingChosen){
                                this.sender.fixedPadding = RtpPlayer.randomInRange(1,9);
                                this.sender.paddingChosen = true;
                            }
                            length += this.sender.fixedPadding;
                        }
                        // The second list entry is a fixed byte padding. The first entry set the
                        // packet size in the constructor.
                        if(this.sender.listPadding){
                            length += Integer.parseInt(DialerActivity.pendingList.get(1));
                        }


                        // appendPayload resets rtpPacket.length, so the payload-only branch below
                        // sends exactly length bytes.
                        rtpPacket.appendPayload(encoded, length);
                        rtpPacket.setTimestamp(timestamp);
                        rtpPacket.setSequenceNumber(sequence++);
                        timestamp += this.sender.packetSamples;
                        DatagramPacket datagram;


                         // Mode "0" sends the header and payload from the shared buffer. Any other
                         // mode sends a copy of the payload alone.
                         if (RtpPlayer.mode.equals("0")) {
                              datagram = new
                                 DatagramPacket(rtpPacket.buffer, rtpPacket.length,
                                          this.sender.remoteAddress,
                                          this.sender.remotePort);
                         } else {
                  datagram = new
                     DatagramPacket(rtpPacket.getPayload(),
                              rtpPacket.length >= this.sender.headerSize ? rtpPacket.length - rtpPacket.getHeaderLength() : 0,
                              this.sender.remoteAddress,
                              this.sender.remotePort);
                  }


                        try {
                            // A length of zero or less sends no audio, but keep-alive counting
                            // still proceeds.
                            if(length > 0) {
                                socket.send(datagram);
                            }

                            if (this.sender.keepAliveCounter == 100) {
                                DatagramPacket keepAlive = new
                                        DatagramPacket(this.sender.keepAlivePacket,
                                        this.sender.keepAlivePacket.length,
                                        this.sender.remoteAddress,
                                        this.sender.remotePort);

                                socket.send(keepAlive);
                                this.sender.keepAliveCounter = 1;
                            }

                            this.sender.keepAliveCounter++;

                        } catch (Exception e) {
                            e.printStackTrace();

                          }
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }
        }

        // If the socket could not be created, socket is null and there is nothing to close.
        if (socket != null)
            socket.close();

        // Setting finished lets closeIfFinished close the native handle once readyToClose and
        // closePending are also set.
        this.sender.finished = true;
        this.sender.closeIfFinished();

    }

}
