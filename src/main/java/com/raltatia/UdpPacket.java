/*
 * Represents one UDP test packet's header fields, either built from a payload length alone or
 * parsed from a received ByteBuffer; toString lists every field for logs.
 */
package com.raltatia;

import androidx.annotation.VisibleForTesting;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public final class UdpPacket {
   public static Random mRandomGenerator = new Random();
   public long elapsedReceivedTimeMicroseconds;
   public int echoFactor = 1;
   public int echoSequenceNumber;
   public long elapsedSendTimeMicroseconds;
   public int payloadLength;
   public int sequenceNumber;
   public long sendTime;
   public byte[] testId;

   @VisibleForTesting
   public UdpPacket() {
      this.testId = new byte[4];
   }

   public UdpPacket(int payloadLength) {
      this.testId = new byte[4];
      this.payloadLength = payloadLength;
   }

   /**
    * Reads a fixed 25-byte layout from the buffer's start in the buffer's byte order: a 4-byte
    * test id, two shorts, two longs and one byte. A shorter buffer throws
    * BufferUnderflowException.
    */
   public UdpPacket(ByteBuffer buffer) {
      this.testId = new byte[4];
      // payloadLength is the whole buffer capacity, not its limit or the 25 bytes parsed.
      this.payloadLength = buffer.capacity();
      ((Buffer) buffer).position(0);
      buffer.get(this.testId);
      // getShort and get are signed, so a sequence number above 32767 or an echo factor above 127
      // comes back negative.
      this.sequenceNumber = buffer.getShort();
      this.echoSequenceNumber = buffer.getShort();
      this.elapsedSendTimeMicroseconds = buffer.getLong();
      this.sendTime = buffer.getLong();
      this.echoFactor = buffer.get();
   }

   @Override
   public String toString() {
      return (new StringBuilder()).append("UdpPacketPayload {").append("mPayloadLength=").append(this.payloadLength).append(", mEchoFactor=").append(this.echoFactor).append(", mSequenceNumber=").append(this.sequenceNumber).append(", mEchoSequenceNumber=").append(this.echoSequenceNumber).append(", mElapsedSendTimeMicroseconds=").append(this.elapsedSendTimeMicroseconds).append(", mElapsedReceivedTimeMicroseconds=").append(this.elapsedReceivedTimeMicroseconds).append(", mSendTime=").append(this.sendTime).append(", mTestId=").append(Arrays.toString(this.testId)).append('}').toString();
   }
}
