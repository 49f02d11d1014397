/*
 * Dagger module that builds a Config from the logger tag, app token and secret given to its
 * constructor, together with the Context from the included app module. It lowercases the token and
 * the secret first.
 */
package com.k.basemanager.Injection.Sync.Module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.k.basemanager.Config;

import dagger.Provides;

@dagger.Module(includes = ModuleApp.class)
public class ModuleConfig {

    private Optional mLoggerTag;
    private Optional mAppToken;
    private Optional mSecret;

    public ModuleConfig(@NonNull String loggerTag, @NonNull String appToken, @NonNull String secret) {
        // fromNullable lets a null tag through, and it is later replaced by "k.log"; Optional.of
        // throws on a null token or secret.
        this.mLoggerTag = Optional.fromNullable(loggerTag);
        this.mAppToken = Optional.of(appToken);
        this.mSecret = Optional.of(secret);
    }

    @Provides
    Config getConfig(Context context) {
        // The fields are reassigned, so each call lowercases them again, which leaves them
        // unchanged after the first time.
        mAppToken = mAppToken.transform(new Function<String, String>() {
            @Override
            public String apply(@NonNull String s) {
                return s.toLowerCase();
            }
        });
        mSecret = mSecret.transform(new Function<String, String>() {
            @Override
            public String apply(@NonNull String s) {
                return s.toLowerCase();
            }
        });
        return new Config(context, (String)this.mLoggerTag.or("k.log"), (String)mAppToken.get(), (String)mSecret.get());
    }
}
