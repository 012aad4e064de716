/*
 * Builds an RTP packet in place inside a byte array supplied by the caller, with the first 12
 * bytes as the fixed header. The constructor sets the version bits and writes a payload type,
 * sequence number, timestamp and SSRC taken from o. The setters then overwrite header fields,
 * appendPayload copies bytes after the header and sets length, and getPayload copies them back
 * out. The array is held by reference, so the caller and the packet share the same bytes.
 */
package com.selsafen.sip.events;

import org.zoolu.c.o;

/**
 * RTP Packet implementation.
 */
public final class RtpPacket {
   public byte[] buffer;
   public int length;

   public RtpPacket(byte[] packet) {
      this.buffer = packet;
      // Length starts at 2048 whatever the array size, so every header setter's length >= 12 check
      // passes until appendPayload sets the real length.
      this.length = 2048;
      if (this.length < 12) {
         this.length = 12;
      }

      long ssrc = o.b();
      int sequenceNumber = o.a();
      long timestamp = o.b();
      int payloadType = 15;
      if(this.length >= 12) {
         int version = 2;
         // Keeps the low six bits of byte 0 and puts version 2 in the top two bits, so a zeroed
         // byte 0 becomes 0x80.
         buffer[0] = (byte)((buffer[0] & 63) | (version << 6));
      }

      this.setPayloadType(payloadType);
      this.setSequenceNumber(sequenceNumber);
      this.setTimestamp(timestamp);
      this.setSsrc(ssrc);
   }

   /**
    * The len argument is an end index, not a count: bytes off to len-1 are filled from the last
    * one backwards. For example, writing 258 with off 2 and len 4 sets buf[3]=2 and buf[2]=1.
    */
   private static void writeBigEndian(long value, byte[] buf, int off, int len) {
      for(int i = len - 1; i >= off; --i) {
         buf[i] = (byte)(value % 256L);
         value >>= 8;
      }
   }
   private void setSsrc(long ssrc) {
      if(this.length >= 12) {
         writeBigEndian(ssrc, this.buffer, 8, 12);
      }
   }


   public final int getHeaderLength() {
      if(this.length < 12) {
         return this.length;
      } else {
         // fixed header plus 4 bytes per CSRC entry
         int headerLength = 12 + 4 * (this.buffer[0] & 15);
         return headerLength;
      }
   }

   public final void setPayloadType(int payloadType) {
      if(this.length >= 12) {
         // Keeps the marker bit (bit 7) of byte 1 and replaces the low seven bits with the payload
         // type, so type 18 gives 0x12 when the marker is clear.
         this.buffer[1] = (byte)((this.buffer[1] & 128) | payloadType & 127);
      }
   }


   public final void setTimestamp(long timestamp) {
      if(this.length >= 12) {
         writeBigEndian(timestamp, this.buffer, 4, 8);
      }
   }
   /**
    * The payload goes after the full header, including any CSRC entries. The header length plus
    * the payload length must fit in the buffer, or the copy throws ArrayIndexOutOfBoundsException.
    */
   public final void appendPayload(byte[] payload, int length) {
      if(this.length >= 12) {
         int headerLength = this.getHeaderLength();

         for(int i = 0; i < length; ++i) {
            this.buffer[headerLength + i] = payload[i];
         }

         this.length = headerLength + length;
      }
   }

   public final void setSequenceNumber(int sequenceNumber) {
      if(this.length >= 12) {
         writeBigEndian(sequenceNumber, this.buffer, 2, 4);
      }
   }

   /**
    * Returns exactly what the last appendPayload wrote. For example, after appendPayload(x, 20)
    * with a 12-byte header, length is 32 and this returns 20 bytes.
    */
   public final byte[] getPayload() {
      int headerLength = this.getHeaderLength();
      int payloadLength = this.length - headerLength;
      byte[] payload = new byte[payloadLength];

      for(int i = 0; i < payloadLength; ++i) {
         payload[i] = this.buffer[headerLength + i];
      }

      return payload;
   }
}
