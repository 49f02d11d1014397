/*
 * Supplies the current native session from a SessionStore kept in private SharedPreferences. It
 * requests a new session from the service when the stored one has expired. Both paths that receive
 * a server response merge it with the stored session and save the result before returning it.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.zalnenor.proto.Sessions$CreateNativeSessionResponse;

public class SessionManager implements SessionProvider<Session2>, KeyExtractor<Sessions$CreateNativeSessionResponse, Session2> {
  @NonNull
  public ConfigSource config;
  @NonNull
  public ClientToken identity;
  @NonNull
  public AdInfo deviceInfo;
  public final SessionStore store;

  public SessionManager(@NonNull Context context,
                 @NonNull ConfigSource config,
                 @NonNull final ClientToken authTokenSource,
                 @NonNull final AdInfo deviceInfo) {
    this.config = Optionals.requireValue(config);
    this.identity = authTokenSource;
    this.deviceInfo = deviceInfo;
    this.store = new SessionStore(Optionals.requireValue(context).getApplicationContext()
        .getSharedPreferences("feedad_session_store", Context.MODE_PRIVATE));
  }

  /**
   * Synchronized, so concurrent callers cannot both start a request. A session whose expiresAt
   * equals the current time already counts as expired. Network and service failures propagate
   * before anything is saved.
   */
  @WorkerThread
  @Override
  public synchronized Session2 refreshSession() throws HttpException, ServiceException {

    Session2 currentSession = store.load();
    NativeSessionProvider sessionProvider = new NativeSessionProvider(store, config, identity, deviceInfo);
    boolean sessionExpired = (currentSession.expiresAt <= System.currentTimeMillis());
    if (sessionExpired) {
      NativeSessionRequest request = new NativeSessionRequest(sessionProvider);
      Sessions$CreateNativeSessionResponse response = request.execute();
      // Merges the response's session with the stored session, loaded again after the request
      // rather than reusing currentSession.
      Session2 newSession = new Session2(store.load(), response.getSession());
      store.save(newSession);
      return newSession;
    }

    return currentSession;
  }

  @Override
  public Session2 extract(Sessions$CreateNativeSessionResponse response) {
    Session2 newSession = new Session2(store.load(), response.getSession());
    store.save(newSession);
    return newSession;
  }
}
