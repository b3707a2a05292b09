/*
 * Stand-in for the native engine library (libDorbeRia) behind AppController's native methods, as a
 * Robolectric shadow. The engine is not rebuilt: this keeps the state its callers need and answers
 * from it. Content is the show in the app's data dir (AppController.getDataDir); an activity is
 * activities/<id>.json there (plain JSON, see README). State that only a device, a server or a
 * person gives (mic energy, phoneme, a parent's consent, update flags) is set by a run or test.
 */
package com.dorberia.stubs;


import com.dorberia.library.ActivityInterface;
import com.dorberia.library.AppController;
import com.dorberia.library.Pointer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@Implements(AppController.class)
public class ShadowAppController extends ShadowApplication {
    @RealObject private AppController realApp;

    /** Every recorded call, e.g. "nativeProcessEvent OnBackButton", oldest first. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> loadedSfx = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> playedSfx = Collections.synchronizedList(new ArrayList<String>());

    public int conversationUpdates;
    public boolean paused;
    public boolean inBackground;
    public boolean listening;
    public String currentActivity;
    public int networkStatus;

    // Set by a run or test: what the microphone, speech playback, server and parent give.
    public volatile float micEnergyLevel;
    public volatile String currentPhoneme;
    public volatile boolean updateRequired;
    public volatile boolean updateAvailable;
    public volatile boolean parentApproved;

    // Accounts
    public String accountEmail = "";
    public boolean accountValid;
    public String keychainEmail = "";

    private final Map<String, Set<String>> mBlocked = new HashMap<String, Set<String>>();
    private final Set<String> mRegisteredBlockingIds = new HashSet<String>();
    private final Map<String, JSONObject> mEvents = new HashMap<String, JSONObject>();
    private JSONObject mCurrent;
    private int mNextExecState = 1;
    private final Random mRandom = new Random();

    /** The engine stand-in of the running app. */
    public static ShadowAppController engine() {
        return Shadow.extract(AppController.GetAppController());
    }

    private void record(String call) {
        calls.add(call);
    }

    private String content() {
        return AppController.getDataDir(realApp);
    }

    private JSONObject readActivity(String id) {
        File f = new File(content(), "activities/" + id + ".json");
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            System.out.println("engine: no activity " + id + " (" + e + ")");
            return new JSONObject();
        }
    }

    // Core
    @Implementation protected void nativeInitialize(String show, String loc) { record("nativeInitialize " + show + " " + loc); }
    @Implementation protected void updateConversation() { conversationUpdates++; }
    @Implementation protected void nativePauseExperience() { paused = true; }
    @Implementation protected void nativeUnpauseExperience() { paused = false; }
    @Implementation protected void nativeApplicationEnteredBackground() { inBackground = true; record("nativeApplicationEnteredBackground"); }
    @Implementation protected void nativeApplicationEnteredForeground() { inBackground = false; record("nativeApplicationEnteredForeground"); }

    // Sound (no audio device: what was loaded and played is recorded)
    @Implementation protected void nativeLoadSFX(String path) { loadedSfx.add(path); }
    @Implementation protected void nativePlaySFX(String id, float volume, float pitch, boolean interruptible) { playedSfx.add(id); }
    @Implementation protected void nativePlaySFXFromEvent(Pointer event) {
        JSONObject e = mEvents.get(new String(event.mValue, StandardCharsets.UTF_8));
        JSONObject params = e == null ? null : e.optJSONObject("params");
        playedSfx.add(params == null ? "" : params.optString("sfx", params.optString("name")));
    }

    // Activities
    @Implementation protected void nativeSubscribe(Object subscriber, String eventType) { record("nativeSubscribe " + eventType); }

    @Implementation
    protected void nativeGetActivityInterface(ActivityInterface description, String id) {
        JSONObject activity = readActivity(id);
        JSONArray widgets = activity.optJSONArray("widgets");
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            JSONObject w = widgets.optJSONObject(i);
            JSONArray f = w.optJSONArray("frame");
            float[] frame = new float[4];
            for (int k = 0; f != null && k < 4; k++) frame[k] = (float) f.optDouble(k);
            description.addWidget(w.optString("parent"), w.optString("id"), w.optString("type"),
                    frame[0], frame[1], frame[2], frame[3], frame[0], frame[1], frame[2], frame[3],
                    w.optInt("parallax"), w.optBoolean("hidden"));
            JSONObject params = w.optJSONObject("params");
            for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                description.addParamToWidget(w.optString("id"), key, params.optString(key));
            }
        }
        JSONObject transition = activity.optJSONObject("transition");
        description.addNativeParameters(transition == null ? "" : transition.optString("plist"),
                transition == null ? "" : transition.optString("sfx"), activity.optBoolean("mic", true));
    }

    @Implementation protected void nativeStartActivity(String id) { currentActivity = id; mCurrent = readActivity(id); record("nativeStartActivity " + id); }
    @Implementation protected void nativeStopActivity() { currentActivity = null; mCurrent = null; }
    @Implementation protected boolean nativeIsCreateAccountActivity(String id) { return "create_account".equals(id); }

    @Implementation
    protected String[] nativeGetWidgetsInGroup(String group) {
        JSONObject groups = mCurrent == null ? null : mCurrent.optJSONObject("groups");
        JSONArray ids = groups == null ? null : groups.optJSONArray(group);
        String[] result = new String[ids == null ? 0 : ids.length()];
        for (int i = 0; i < result.length; i++) result[i] = ids.optString(i);
        return result;
    }

    // Events
    @Implementation
    protected void nativeFireResponse(String responseId, String widgetId) {
        record("nativeFireResponse " + responseId + " " + widgetId);
        JSONObject responses = mCurrent == null ? null : mCurrent.optJSONObject("responses");
        JSONArray events = responses == null ? null : responses.optJSONArray(responseId);
        for (int i = 0; events != null && i < events.length(); i++) {
            deliver(events.optJSONObject(i));
        }
    }

    /**
     * Hands one event ({"category", "name", "params"}) to the app as the engine does. A blocking
     * event holds its exec state until the app removes its blocking id.
     */
    public void deliver(JSONObject event) {
        String execState = "exec-" + (mNextExecState++);
        mEvents.put(execState, event);
        JSONObject params = event.optJSONObject("params");
        if (params != null && params.has("blocking_id")) {
            for (String flag : new String[] {"block", "block_anim", "block_sound"}) {
                if (params.optString(flag).matches("(?i)yes|true|1")) {
                    nativeAddBlockingId(params.optString("blocking_id"), execState);
                }
            }
        }
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (Iterator<String> it = params == null ? null : params.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            keys.add(key);
            values.add(params.optString(key));
        }
        realApp.ReceiveEvent(new Pointer(execState.getBytes(StandardCharsets.UTF_8)), event.optString("category"),
                event.optString("name"), keys.toArray(new String[0]), values.toArray(new String[0]));
    }

    @Implementation protected String nativeGetExecStateId(Pointer exec) { return new String(exec.mValue, StandardCharsets.UTF_8); }
    @Implementation protected void nativeProcessEvent(String eventName) { record("nativeProcessEvent " + eventName); }
    @Implementation protected void nativeParentGatePassed() { record("nativeParentGatePassed"); }
    @Implementation protected void nativeParentGateFailed() { record("nativeParentGateFailed"); }
    @Implementation protected void nativeInterruptPlayExperienceWithEvent() { record("nativeInterruptPlayExperienceWithEvent"); }
    @Implementation protected void nativeBrokenMicPressed() { record("nativeBrokenMicPressed"); }

    // Blocking
    @Implementation protected synchronized void nativeRegisterBlockingId(String id) { mRegisteredBlockingIds.add(id); }
    @Implementation protected synchronized void nativeUnregisterBlockingId(String id) { mRegisteredBlockingIds.remove(id); mBlocked.remove(id); }
    @Implementation
    protected synchronized void nativeAddBlockingId(String id, String group) {
        if (!mBlocked.containsKey(id)) mBlocked.put(id, new HashSet<String>());
        mBlocked.get(id).add(group);
    }
    @Implementation
    protected synchronized void nativeRemoveBlockingId(String id, String group) {
        Set<String> groups = mBlocked.get(id);
        if (groups != null && groups.remove(group) && groups.isEmpty()) mBlocked.remove(id);
    }
    @Implementation protected synchronized boolean nativeIsBlocked(String id) { return mBlocked.containsKey(id); }

    // Microphone
    @Implementation protected void nativeStartListening() { listening = true; record("nativeStartListening"); }
    @Implementation protected void nativeStopListening() { listening = false; record("nativeStopListening"); }
    @Implementation protected boolean nativeConversationCanProcessUserInput() { return currentActivity != null && !paused && !listening; }
    @Implementation protected float nativeGetCurrentMicEnergyLevel() { return micEnergyLevel; }
    @Implementation protected String nativeGetCurrentPhoneme(String character) { return currentPhoneme; }

    // Accounts (a sign-in service stand-in; it can't be reached while the network is down)
    @Implementation
    protected boolean nativeCreateAccount(String email, boolean allowMoreContent) {
        record("nativeCreateAccount " + email);
        if (networkStatus != 0) return false;
        accountEmail = email;
        keychainEmail = email;
        accountValid = true;
        parentApproved = false;
        return true;
    }
    @Implementation
    protected boolean nativeLoginAccount() {
        accountValid = networkStatus == 0 && !keychainEmail.isEmpty();
        if (accountValid) accountEmail = keychainEmail;
        return accountValid;
    }
    @Implementation protected boolean nativeRefreshAccount() { record("nativeRefreshAccount"); return accountValid && networkStatus == 0; }
    @Implementation protected void nativeRegisterKeychain(String email) { keychainEmail = email; }
    @Implementation protected void nativeLogout() { record("nativeLogout"); accountValid = false; accountEmail = ""; }
    @Implementation protected boolean nativeResendConsentEmail() { record("nativeResendConsentEmail"); return accountValid && networkStatus == 0; }
    @Implementation protected boolean nativeConsentDetected() { return accountValid && parentApproved; }
    @Implementation protected boolean nativeGetCurrentAccountStateConsented() { return accountValid && parentApproved; }
    @Implementation protected boolean nativeGetCurrentAccountStateValid() { return accountValid; }
    @Implementation protected String nativeGetCurrentAccountEmail() { return accountEmail; }
    @Implementation protected String nativeGetKeychainEmail() { return keychainEmail; }

    // Server settings and content
    @Implementation protected void nativeLoadServerSettings() { record("nativeLoadServerSettings"); }
    @Implementation protected boolean nativeAppUpdateRequired() { return updateRequired; }
    @Implementation protected boolean nativeAppUpdateAvailable() { return updateAvailable; }
    @Implementation protected void nativeUpdateContent() { record("nativeUpdateContent"); }
    @Implementation
    protected String nativeDownloadSettingsFile(String name) {
        File f = new File(content(), name);
        return f.isFile() ? f.getPath() : "";
    }

    // Network
    @Implementation protected void nativeSetNetworkStatus(int status) { networkStatus = status; }
    @Implementation protected boolean nativeIsNetworkConnected() { return networkStatus == 0; }

    // Assets and paths
    @Implementation protected String nativeFindAsset(String name) { return name == null ? null : content() + "/" + name; }
    @Implementation
    protected String[] nativeGetAssetsUnderDirectory(String dir) {
        String[] names = new File(content(), dir).list();
        if (names == null) return new String[0];
        java.util.Arrays.sort(names);
        for (int i = 0; i < names.length; i++) names[i] = dir + "/" + names[i];
        return names;
    }
    @Implementation protected String nativeBaseName(String path) { return new File(path).getName(); }
    @Implementation
    protected String nativeDirName(String path) {
        String parent = new File(path).getParent();
        return parent == null ? "" : parent + "/";
    }
    @Implementation protected boolean nativeIsDir(String path) { return new File(path).isDirectory(); }
    @Implementation
    protected String[] nativeGetDirectoryContents(String dir) {
        String[] names = new File(dir).list();
        return names == null ? new String[0] : names;
    }

    // Maths
    @Implementation protected int nativeRandomInt(int max) { return max > 0 ? mRandom.nextInt(max) : 0; }
    @Implementation
    protected double nativeRandomDoubleSmoothBump(double center, double radius) {
        double bump = (mRandom.nextDouble() + mRandom.nextDouble() + mRandom.nextDouble()) / 1.5 - 1.0;
        return center + radius * bump;
    }
    @Implementation
    protected double nativeSmoothStep(double d) {
        double t = Math.max(0.0, Math.min(1.0, d));
        return t * t * (3.0 - 2.0 * t);
    }
}
