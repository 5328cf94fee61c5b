// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
// StubPbx is the stand-in PBX (the host's side) that the start command and tests drive;
// nothing in src/main calls it. Extensions and passwords come from the system property
// stub.pbx.extensions, e.g. "201:senha201,202:senha202", read each time it is needed.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubPbx {
    private static final String EXTENSIONS_PROPERTY = "stub.pbx.extensions";

    private static final List<Core> STARTED_CORES = new CopyOnWriteArrayList<>();
    private static final List<Character> DTMF = Collections.synchronizedList(new ArrayList<>());

    private StubPbx() {
    }

    /**
     * Rings the account registered (Ok) on the most recently started core that has one:
     * a new incoming call from callerExtension (with displayName, may be null), offering
     * video or not, reported as IncomingReceived. False when no account is registered.
     */
    public static boolean ring(String callerExtension, String displayName, boolean video) {
        if (callerExtension == null || callerExtension.trim().isEmpty()) return false;
        for (int i = STARTED_CORES.size() - 1; i >= 0; i--) {
            Core core = STARTED_CORES.get(i);
            Account account = core.registeredAccount();
            if (account != null) {
                core.receiveCall(account, callerExtension.trim(), displayName, video);
                return true;
            }
        }
        return false;
    }

    /** The far end ends the current call (End, then Released). False when there is none. */
    public static boolean hangup() {
        for (int i = STARTED_CORES.size() - 1; i >= 0; i--) {
            Core core = STARTED_CORES.get(i);
            Call call = core.getCurrentCall();
            if (call != null && call.target != Call.State.End && call.target != Call.State.Error
                && call.target != Call.State.Released) {
                core.endCall(call, "Call terminated by remote");
                return true;
            }
        }
        return false;
    }

    /** Every DTMF digit sent in a call so far, oldest first. */
    public static List<Character> dtmfReceived() {
        synchronized (DTMF) {
            return new ArrayList<>(DTMF);
        }
    }

    static Map<String, String> extensions() {
        Map<String, String> result = new LinkedHashMap<>();
        String spec = System.getProperty(EXTENSIONS_PROPERTY, "");
        for (String entry : spec.split(",")) {
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            String extension = entry.substring(0, colon).trim();
            if (!extension.isEmpty()) result.put(extension, entry.substring(colon + 1).trim());
        }
        return result;
    }

    static boolean hasExtension(String extension) {
        return extension != null && extensions().containsKey(extension);
    }

    /** 200 when the password matches, 401 when it doesn't, 404 when the extension is unknown. */
    static int authenticate(String extension, String password) {
        Map<String, String> extensions = extensions();
        if (extension == null || !extensions.containsKey(extension)) return 404;
        return extensions.get(extension).equals(password) ? 200 : 401;
    }

    static void coreStarted(Core core) {
        if (!STARTED_CORES.contains(core)) STARTED_CORES.add(core);
    }

    static void coreStopped(Core core) {
        STARTED_CORES.remove(core);
    }

    static void recordDtmf(char digit) {
        DTMF.add(digit);
    }
}
