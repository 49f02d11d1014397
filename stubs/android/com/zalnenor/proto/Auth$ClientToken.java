// Stand-in for the zalnenor ad SDK's protobuf message of a client token, which the first commit
// lacks: parseFrom checks that the bytes are a well-formed protobuf message (served protobuf
// runtime) and keeps them; the token's fields are not known here.
package com.zalnenor.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class Auth$ClientToken {
    public final byte[] data;

    private Auth$ClientToken(byte[] data) {
        this.data = data.clone();
    }

    public static Auth$ClientToken parseFrom(byte[] data) throws InvalidProtocolBufferException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        try {
            int tag;
            while ((tag = in.readTag()) != 0) {
                if (!in.skipField(tag)) {
                    throw new InvalidProtocolBufferException("unexpected end-group tag");
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
        return new Auth$ClientToken(data);
    }
}
