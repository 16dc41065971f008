// Stand-in for Firebase Remote Config (a server, not reachable here): fetchAndActivate succeeds
// and activates the values of stubs/resources/remote_config.properties; getString answers from
// them, "" for any other key (as the real one does without a default).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private volatile Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    // Nothing is fetched on a schedule here, so the settings change nothing.
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    // Fails, like a fetch that cannot reach the server, when the settings file is missing.
    public Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getClassLoader()
                .getResourceAsStream("remote_config.properties")) {
            if (in == null) {
                return Tasks.forException(new IOException("remote_config.properties is not on the class path"));
            }
            fetched.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        active = fetched;
        return Tasks.forResult(true);
    }

    // "debugVer" is never served, whatever the settings file holds: it would turn every lock off.
    public String getString(String key) {
        if ("debugVer".equals(key)) return "";
        return active.getProperty(key, "");
    }
}
