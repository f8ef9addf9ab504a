// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig.java): the called members only.
// The stand-in fetches from a local file on every call, so the fetch interval has nothing to throttle.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * Ignored, and a negative value isn't rejected as the library rejects it.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
