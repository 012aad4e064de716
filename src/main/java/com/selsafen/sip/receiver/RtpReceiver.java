/*
 * A thread that reads datagrams from the socket shared with RtpSender and passes each one to
 * RtpPlayer.decodeAndPlay. In mode "0" it first strips the 12-byte RTP header; in other modes it
 * passes the whole datagram. It stops after 20 seconds without a datagram or on an I/O error.
 */
package com.selsafen.sip.receiver;

import com.selsafen.sip.media.RtpPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class RtpReceiver extends Thread {

   private DatagramSocket socket;
   int headerLength;
   InetAddress localAddress;
   RtpPlayer player;
   int packetCount;

  public RtpReceiver(DatagramSocket socket, RtpPlayer player, String mode) {
    this.socket = socket;
    this.packetCount = 0;

      if(mode.equals("0")){
        this.headerLength = 12;
    } else {
        this.headerLength = 0;
    }


    try {
       this.socket.setSoTimeout(20000);
        this.localAddress = InetAddress.getByName("localhost");
       this.player = player;
    } catch (Exception e) {
       e.printStackTrace();
    }

  }

   @Override
   public final void run() {
      byte[] buffer = new byte[4024];
      DatagramPacket packet = new DatagramPacket(buffer, 4024);

      try {
         while(true) {
            this.socket.receive(packet);
            // Datagrams shorter than the header are dropped.
            if (packet.getLength() < this.headerLength) {
               continue;
            }
            // The copy starts right after the header, and the length passed is the payload size.
            // For example, a 172-byte datagram in mode "0" gives 160.
            this.player.decodeAndPlay(Arrays.copyOfRange(packet.getData(), this.headerLength, packet.getData().length), packet.getLength()-this.headerLength);

         }
      } catch (SocketTimeoutException e) {
         System.out.println("Socket Timeout");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
