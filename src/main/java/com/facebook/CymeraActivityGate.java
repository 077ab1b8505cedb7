/*
 * Gates a FacebookActivity on a consent broker's snapshot: unless the snapshot reports 4 in both a
 * and b, the activity shows a waiting or error screen, queues incoming intents and activity
 * results, and keeps them in a versioned envelope inside the saved-instance bundle. Once the
 * snapshot turns ready while the activity is resumed, a recreate is posted, and the new instance's
 * gate reads the snapshot afresh and hands the restored events out through nextEvent. Events are
 * released only after postCreated and one at a time. destroyed bumps a generation counter so late
 * callbacks and subscriptions from the old instance are dropped.
 */
package com.facebook;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.meedu.flutter_facebook_auth.FacebookConsentBroker;
import app.meedu.flutter_facebook_auth.FacebookGateUi$Reason;

import com.facebook.login.LoginFragment;
import com.cymera.m.CymeraConsentApplication;

import consentui.FacebookGateHost;

import java.util.ArrayDeque;
import java.util.ArrayList;

final class CymeraActivityGate {
  /**
   * Key of the envelope written by save; if a saved bundle holds it, the real framework state is
   * nested inside.
   */
  private static final String KEY = "com.cymera.facebook.pending.v1";
  private static final String ORIGINAL = "original";
  private final FacebookActivity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ArrayDeque<Event> events = new ArrayDeque<>();
  /**
   * A single Runnable instance, so destroyed can remove a pending post with removeCallbacks.
   */
  private final Runnable recreate = () -> recreateIfAllowed();
  private FacebookConsentBroker broker;
  private Bundle original;
  private Bundle unsupportedInput;
  private FacebookConsentBroker.Subscription subscription;
  private boolean postCreated, dispatching, blocked, deliveryFailed;
  /**
   * valid turns false when the saved bundle cannot be parsed. blocked is set only in the
   * constructor, so it holds until the activity is recreated.
   */
  private boolean resumed, scheduled, valid = true;
  private boolean alive = true;
  private boolean unavailable;
  private long generation;

  public CymeraActivityGate(FacebookActivity activity, Bundle saved) {
    this.activity = activity;
    try {
      original = saved;
      // Without the key, saved is passed through unchanged as original.
      if (saved != null && saved.containsKey(KEY)) {
        Object value = saved.get(KEY);
        if (!(value instanceof Bundle)) throw new IllegalArgumentException("invalid_envelope");
        Bundle envelope = (Bundle) value;
        envelope.setClassLoader(activity.getClassLoader());
        if (!(envelope.get("version") instanceof Integer) || envelope.getInt("version") != 1
            || !envelope.containsKey(ORIGINAL) || !(envelope.get("events") instanceof ArrayList)) {
          throw new IllegalArgumentException("unsupported_envelope");
        }
        Object nestedValue = envelope.get(ORIGINAL);
        if (nestedValue != null && !(nestedValue instanceof Bundle)) {
          throw new IllegalArgumentException("invalid_original");
        }
        Bundle nested = (Bundle) nestedValue;
        original = nested;
        // Rejecting a nested key keeps envelopes from stacking inside one another across repeated
        // saves.
        if (nested != null && nested.containsKey(KEY)) {
          throw new IllegalArgumentException("nested_envelope");
        }
        for (Object raw : (ArrayList<?>) envelope.get("events")) {
          if (!(raw instanceof Bundle)) throw new IllegalArgumentException("invalid_event");
          events.addLast(Event.restore((Bundle) raw));
        }
      }
    } catch (RuntimeException ignored) {
      // Any malformed part discards every restored event and keeps the raw bundle, so save can
      // write it back unchanged.
      valid = false;
      unsupportedInput = saved;
      events.clear();
      diagnostic("facebook_restore_invalid_state");
    }
    try {
      Application app = activity.getApplication();
      if (app instanceof CymeraConsentApplication) {
        broker = ((CymeraConsentApplication) app).consentBroker;
      }
      unavailable = broker == null;
      if (!valid || unavailable) {
        blocked = true;
      } else {
        FacebookConsentBroker.d();
        FacebookConsentBroker.Snapshot snapshot = broker.e;
        // The gate opens only when both fields equal 4; for example, a=4 and b=3 leaves blocked
        // true.
        blocked = !(snapshot.a == 4 && snapshot.b == 4);
      }
    } catch (RuntimeException exception) {
      // A broker that throws is treated like a missing one, and the activity stays blocked.
      unavailable = true;
      blocked = true;
      diagnostic("facebook_restore_authority_unavailable");
    }
  }

  private static void diagnostic(String event) {
    Log.w("FacebookConsent", event);
  }

  private boolean shouldHold() {
    // Events queue while blocked, before postCreated, after a failed delivery, or while an earlier
    // event is still being dispatched, so a new event waits behind the one in flight.
    return blocked || !postCreated || dispatching || deliveryFailed;
  }

  public boolean canEnter() {
    return !blocked;
  }

  public void postCreated() {
    postCreated = true;
  }

  public void resumed() {
    resumed = true;
    scheduleIfAllowed();
  }

  public void paused() {
    resumed = false;
  }

  public void destroyed() {
    alive = false;
    resumed = false;
    generation++;
    main.removeCallbacks(recreate);
    if (subscription != null) {
      try {
        subscription.cancel();
      } catch (RuntimeException exception) {
        diagnostic("facebook_restore_unsubscribe_failed");
      }
      subscription = null;
    }
  }

  public Bundle frameworkRestoreState() {
    // A blocked activity gets an empty bundle, so the framework restores nothing into the waiting
    // screen; the restored state stays available through originalState.
    return blocked || original == null ? new Bundle() : original;
  }

  public Bundle originalState() {
    return original;
  }

  public boolean holdIntent(Intent intent) {
    if (!shouldHold()) return false;
    events.addLast(new Event(true, 0, 0, intent));
    return true;
  }

  public boolean holdResult(int request, int result, Intent data) {
    if (!shouldHold()) return false;
    events.addLast(new Event(false, request, result, data));
    return true;
  }

  public Event nextEvent() {
    if (!alive || blocked || !postCreated || deliveryFailed) return null;
    Event event = events.pollFirst();
    // dispatching stays true after an event is returned, so holdIntent and holdResult keep queuing
    // until a later call finds the queue empty.
    dispatching = event != null;
    return event;
  }

  public void replayFailed() {
    dispatching = false;
    // Nothing in this class clears deliveryFailed, so nextEvent keeps returning null and new
    // events keep queuing until the activity is recreated.
    deliveryFailed = true;
    diagnostic("facebook_restore_delivery_failed");
    showWaiting();
  }

  public void save(Bundle out) {
    if (!valid) {
      // Input that could not be parsed is written back as it came, rather than being replaced by a
      // new envelope.
      out.clear();
      if (unsupportedInput != null) out.putAll(unsupportedInput);
      return;
    }
    // Unblocked with nothing queued and no failure, the framework's own state is saved untouched.
    if (!blocked && events.isEmpty() && !deliveryFailed) return;
    // When blocked, the framework only saw an empty bundle, so the restored original is nested
    // instead. Otherwise the current output becomes the original; for example, with two queued
    // events, out's contents move under ORIGINAL and the two events are serialized beside them.
    Bundle nested = blocked ? original : new Bundle(out);
    Bundle envelope = new Bundle();
    envelope.putInt("version", 1);
    envelope.putBundle(ORIGINAL, nested);
    ArrayList<Bundle> serialized = new ArrayList<>();
    for (Event event : events) serialized.add(event.save());
    envelope.putParcelableArrayList("events", serialized);
    out.clear();
    out.putBundle(KEY, envelope);
  }

  private FacebookGateUi$Reason reason() {
    // Local failures come before broker state, so an invalid restore reports INVALID_STATE even if
    // the broker is also unavailable.
    if (!valid) return FacebookGateUi$Reason.INVALID_STATE;
    if (deliveryFailed) return FacebookGateUi$Reason.DELIVERY_ERROR;
    if (unavailable || broker == null) return FacebookGateUi$Reason.UNAVAILABLE;
    FacebookConsentBroker.d();
    FacebookConsentBroker.Snapshot snapshot = broker.e;
    if (snapshot.a == 2) return FacebookGateUi$Reason.READ_ERROR;
    if (snapshot.a == 3) return FacebookGateUi$Reason.NOT_CURRENT;
    if (snapshot.b == 3) return FacebookGateUi$Reason.SDK_ERROR;
    return FacebookGateUi$Reason.WAITING;
  }

  private boolean ready() {
    if (broker == null || !valid || unavailable) return false;
    try {
      FacebookConsentBroker.d();
      FacebookConsentBroker.Snapshot snapshot = broker.e;
      return snapshot.a == 4 && snapshot.b == 4;
    } catch (RuntimeException exception) {
      // A throwing snapshot marks the broker unavailable, and ready stays false until retry clears
      // that flag.
      unavailable = true;
      diagnostic("facebook_restore_snapshot_failed");
      return false;
    }
  }

  private void scheduleIfAllowed() {
    if (alive
        && resumed
        && blocked
        && !scheduled
        && ready()
        && !activity.isFinishing()) {
      // scheduled keeps a second recreate from being posted while one is still pending.
      scheduled = true;
      main.post(recreate);
    }
  }

  private void recreateIfAllowed() {
    scheduled = false;
    // Conditions are checked again when the post runs, since the activity may have paused, been
    // destroyed or started finishing in the meantime.
    if (!alive
        || !resumed
        || !(blocked || deliveryFailed)
        || !ready()
        || activity.isFinishing()) {
      return;
    }
    activity.recreate();
  }

  private void exit() {
    if (!alive || activity.isFinishing()) return;
    activity.finish();
  }

  private void retry() {
    if (!alive || !valid || broker == null || activity.isFinishing()) return;
    // After a failed delivery, retry leaves the broker alone and only posts a recreate once the
    // snapshot is ready.
    if (deliveryFailed) {
      if (resumed && !scheduled && ready()) {
        scheduled = true;
        main.post(recreate);
      }
      return;
    }
    try {
      unavailable = false;
      FacebookConsentBroker.d();
      if (broker.e.a == 4) broker.b();
      else broker.c();
      // Recreates right away if the broker call has already made the snapshot ready; otherwise
      // onCreated handles a later change.
      scheduleIfAllowed();
    } catch (RuntimeException exception) {
      unavailable = true;
      diagnostic("facebook_restore_retry_failed");
      showWaiting();
    }
  }

  private void showWaiting() {
    if (!alive || activity.isFinishing()) return;
    try {
      Application app = activity.getApplication();
      // A host application may supply its own gate UI with retry and exit callbacks; otherwise a
      // plain layout with a cancel button is built.
      if (app instanceof FacebookGateHost) {
        ((FacebookGateHost) app)
            .showGate(
                activity,
                reason(),
                () -> retry(),
                () -> exit());
        return;
      }
      LinearLayout root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      // The spinner is left out for invalid state or a failed delivery, leaving only the cancel
      // button.
      if (valid && !deliveryFailed) root.addView(new ProgressBar(activity));
      Button cancel = new Button(activity);
      cancel.setText(android.R.string.cancel);
      cancel.setOnClickListener(ignored -> exit());
      root.addView(cancel);
      activity.setContentView(root);
    } catch (RuntimeException exception) {
      diagnostic("facebook_restore_ui_failed");
    }
  }

  public void created() {
    if (!blocked) {
      Fragment fragment = activity.getCurrentFragment();
      if (original != null
          && fragment instanceof LoginFragment
          && fragment.getRetainInstance()) {
        fragment.setRetainInstance(true);
      }
      return;
    }
    showWaiting();
    if (broker == null || !valid) return;
    // The captured generation lets onCreated and the check below ignore work that finishes after
    // destroyed.
    long expected = generation;
    try {
      h_2 observer = new h_2(this, expected);
      FacebookConsentBroker.d();
      app.meedu.flutter_facebook_auth.a_2 created =
          new app.meedu.flutter_facebook_auth.a_2(broker, observer);
      broker.d.add(created);
      FacebookConsentBroker.Snapshot snapshot = broker.e;
      // When created.b is set, the observer gets the current snapshot at once; an exception from
      // it is logged without dropping the subscription.
      if (created.b) {
        try {
          observer.a(snapshot);
        } catch (RuntimeException exception) {
          diagnostic("consent_observer_failed");
        }
      }
      if (broker.e.a == 1) {
        broker.c();
      }
      // If destroyed ran during setup, the new subscription is cancelled rather than kept.
      if (alive && generation == expected) {
        subscription = created;
        return;
      }
      created.cancel();
    } catch (RuntimeException exception) {
      unavailable = true;
      diagnostic("facebook_restore_observe_failed");
      showWaiting();
    }
  }

  void onCreated(long expected, FacebookConsentBroker.Snapshot snapshot) {
    // Callbacks from a destroyed gate are dropped. Otherwise the waiting UI is redrawn with the
    // current reason, and a recreate is posted if the snapshot is now ready.
    if (!alive || generation != expected) return;
    showWaiting();
    scheduleIfAllowed();
  }

  /**
   * A queued intent or activity result; when intent is true, request and result are 0 and data
   * holds the intent.
   */
  public static final class Event {
    final boolean intent;
    final int request;
    final int result;
    final Intent data;

    public Event(boolean intent, int request, int result, Intent data) {
      this.intent = intent;
      this.request = request;
      this.result = result;
      this.data = data;
    }

    public static Event restore(Bundle b) {
      // Each key must exist with its exact type. data may be null, but its key must still exist,
      // as save always writes it.
      if (!(b.get("intent") instanceof Boolean) || !(b.get("request") instanceof Integer)
          || !(b.get("result") instanceof Integer) || !b.containsKey("data")
          || (b.get("data") != null && !(b.get("data") instanceof Intent))) {
        throw new IllegalArgumentException("invalid_event");
      }
      return new Event(
          b.getBoolean("intent"),
          b.getInt("request"),
          b.getInt("result"),
          (Intent) b.getParcelable("data"));
    }

    public Bundle save() {
      Bundle b = new Bundle();
      b.putBoolean("intent", intent);
      b.putInt("request", request);
      b.putInt("result", result);
      b.putParcelable("data", data);
      return b;
    }
  }
}
