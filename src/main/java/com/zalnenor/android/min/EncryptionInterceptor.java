/*
 * Applies the fav1 scheme to HTTP traffic. On the request side onRequest makes one CryptoContext,
 * encrypts a non-empty body and wraps it in an envelope, then signs the result into the
 * Authorization header; the envelope and header must use that same context (key, IV, timestamp).
 * On the response side onResponse acts only on the fav1 content type: it parses the envelope, has
 * verifyKeys rebuild the context from the client secret and the envelope's nonce and timestamp and
 * check the signature, and only then decrypts. Every crypto or parse failure reaches the caller as
 * CryptoException.
 */
package com.zalnenor.android.min;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Auth$AuthorizationHeader;
import com.zalnenor.proto.Auth$EncryptedRequestEnvelope;
import com.zalnenor.proto.Auth$EncryptedResponseEnvelope;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Middleware that encrypts and signs outgoing requests and verifies and decrypts incoming
 * responses that use the <code>application/x-fav1</code> content type.
 *
 * Request bodies are encrypted with AES/CBC/PKCS5Padding and wrapped into an
 * <code>Auth$EncryptedRequestEnvelope</code>. The <code>Authorization</code> header carries an
 * HMAC-SHA256 signature over the publisher ID, request method, Base64-encoded body, content type
 * and request path (with query), wrapped into an <code>Auth$AuthorizationHeader</code>.
 */
public class EncryptionInterceptor implements RequestMiddleware {

  /**
   * Source of the publisher ID used in the signature and header, and of the client secret used to
   * rebuild response keys.
   */
  public final ClientToken clientToken;

  public EncryptionInterceptor(ClientToken clientToken) {
    this.clientToken = clientToken;
  }

  /**
   * The IV is sent as the nonce, so the receiver has what it needs for CBC decryption, and the
   * timestamp comes from the same context as the header's.
   */
  @NonNull
  public byte[] buildEnvelope(CryptoContext ctx, byte[] encryptedData) {
    return Auth$EncryptedRequestEnvelope.newBuilder()
        .setNonce(ByteString.copyFrom(ctx.iv))
        .setPayload(ByteString.copyFrom(encryptedData))
        .setTimestamp(ctx.timestamp)
        .build()
        .toByteArray();
  }

  /**
   * ctx.key must be a valid AES key length (16, 24 or 32 bytes) and ctx.iv must be 16 bytes, or
   * init throws and the error becomes a CryptoException. PKCS5 padding rounds up to the next
   * 16-byte block, e.g. a 20-byte body gives 32 bytes of ciphertext.
   */
  @NonNull
  public byte[] encrypt(CryptoContext ctx, @NonNull byte[] body)
      throws CryptoException {
    try {
      IvParameterSpec ivSpec = new IvParameterSpec(ctx.iv);
      SecretKeySpec secretKeySpec = new SecretKeySpec(ctx.key, "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
      return cipher.doFinal(body);
    } catch (NoSuchAlgorithmException
        | InvalidKeyException
        | NoSuchPaddingException
        | InvalidAlgorithmParameterException
        | IllegalBlockSizeException
        | BadPaddingException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Signs five lines joined by newlines with no trailing newline: publisher ID, method, Base64 of
   * the bytes actually sent, content type, path. onRequest passes the envelope bytes here, not the
   * raw ciphertext; for an empty body the Base64 line is empty.
   */
  public String buildAuthHeader(
      CryptoContext ctx,
      @NonNull byte[] encryptedData,
      RequestState request)
      throws CryptoException {

    try {

      String path = request.uri.getRawPath();
      String query = request.uri.getRawQuery();
      // The query is appended only when non-empty, so no bare "?" is signed. Example: path
      // "/v1/tag" with query "a=1" is signed as "/v1/tag?a=1".
      if (query != null && query.length() > 0) {
        path += "?" + query;
      }

      String[] authStrings = {
          clientToken.token.getPublisherId(),
          request.method.name(),
          new String(Base64.encode(encryptedData, Base64.NO_WRAP), "UTF-8"),
          "application/x-fav1",
          path
      };

      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(ctx.key, "HmacSHA256"));
      // The same ctx.key serves as both the AES key and the HMAC key.
      byte[] signature = mac.doFinal(TextUtils.join("\n", authStrings).getBytes("UTF-8"));

      Auth$AuthorizationHeader header = Auth$AuthorizationHeader.newBuilder()
          .setNonce(ByteString.copyFrom(ctx.iv))
          .setSignature(ByteString.copyFrom(signature))
          .setPublisherId(clientToken.token.getPublisherId())
          .setTimestamp(ctx.timestamp)
          .build();

      // The value is the scheme word "fav1", a space, then the serialized header in unwrapped
      // Base64.
      return "fav1 " + new String(Base64.encode(header.toByteArray(), Base64.NO_WRAP));
    } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public RequestState onRequest(RequestState request) throws CryptoException {
    // An existing Headers object is changed in place, so the incoming request's headers also gain
    // the two headers set below.
    Headers headers = request.headers;

    if (headers == null) {
      headers = new Headers();
    }

    headers.set("Content-Type", "application/x-fav1");
    byte[] payload = request.body == null ? new byte[0] : request.body;

    try {
      CryptoContext cryptoContext = new CryptoContext(clientToken);

      // An empty body is neither encrypted nor wrapped; it goes out empty but is still signed.
      if (payload.length > 0) {
        byte[] encryptedPayload = encrypt(cryptoContext, payload);
        payload = buildEnvelope(cryptoContext, encryptedPayload);
      }

      // The header is built after the envelope so the signature covers exactly the bytes sent.
      headers.set("Authorization", buildAuthHeader(cryptoContext, payload, request));
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      throw new CryptoException(e);
    }

    // Only the body and headers change; the method and URI are copied over.
    return new RequestState(request.method, request.uri, payload, headers);
  }

  @Override
  public HttpResponse onResponse(HttpResponse response) throws CryptoException {
    String contentType = response.requestHeaders.get("Content-Type");
    // The match is exact, so any other value, including null, returns the response untouched.
    if (!"application/x-fav1".equals(contentType)) {
      return response;
    }


    try {
      Auth$EncryptedResponseEnvelope envelope =
          Auth$EncryptedResponseEnvelope.parseFrom(response.body);

      // Verification runs before decryption, so a bad signature fails without attempting to
      // decrypt.
      CryptoContext context = verifyKeys(envelope);
      byte[] payload = envelope.getPayload().toByteArray();

      try {
        IvParameterSpec ivSpec = new IvParameterSpec(context.iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(context.key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

        payload = cipher.doFinal(payload);
      } catch (NoSuchAlgorithmException
          | NoSuchPaddingException
          | BadPaddingException
          | InvalidKeyException
          | InvalidAlgorithmParameterException
          | IllegalBlockSizeException e) {
        throw new CryptoException(e);
      }

      // Only the body is replaced by the plaintext; status, URIs and headers are carried over.
      return new HttpResponse(
          response.statusCode,
          payload,
          response.finalUri,
          response.requestUri,
          response.requestHeaders,
          response.responseHeaders);
    } catch (InvalidProtocolBufferException e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Builds the crypto context from the client secret and the envelope's nonce and timestamp and
   * checks that the envelope's signature matches the signed payload.
   *
   * @param response the (encrypted) response envelope as received
   * @return the crypto context to use for decrypting the payload
   * @throws CryptoException if the context could not be created or the signatures do not match
   */
  @NonNull
  public CryptoContext verifyKeys(Auth$EncryptedResponseEnvelope response)
      throws CryptoException {
    try {
      CryptoContext ctx = new CryptoContext(
          clientToken.token.getClientSecret(),
          response.getNonce(),
          response.getTimestamp());

      // The bytes checked are the encrypted payload itself, not the decrypted plaintext.
      byte[] signature = response.getPayload().toByteArray();

      // Arrays.equals compares length and every byte, so a truncated signature fails as well.
      if (!Arrays.equals(CryptoUtils.sign(ctx.key, signature),
          response.getSignature().toByteArray())) {
        throw new CryptoException(new AssertionError("signatures do not match"));
      }

      return ctx;
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
      throw new CryptoException(e);
    }
  }

}
