/*
 * Runs as a foreground service in one of two modes: compass guidance, or a feed mode. Guidance
 * locks a heading, measures drift from it and reports through beeps, vibration, speech and a
 * status snapshot. The feed mode streams headings and GPS fixes to a FeedListener. Intents handled
 * in onStartCommand choose and stop the mode, and the two modes never run at once. Location
 * updates and all Handler work run on the main looper. The static listener, status and feed fields
 * are shared with the UI for the life of the process. Each start calls startForeground before
 * sensors are registered, and the stopping flag keeps the service alive until a spoken summary
 * ends.
 */
package io.github.valvavo.directionassistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Implements both listener interfaces, so a single registerListener or requestLocationUpdates call
 * with this, and a single unregister or removeUpdates, covers either mode.
 */
public class DirectionService extends Service implements SensorEventListener, LocationListener {

  public static final String ACTION_START = "io.github.valvavo.directionassistant.START";
  public static final String ACTION_STOP = "io.github.valvavo.directionassistant.STOP";
  public static final String ACTION_SET_DIRECTION = "io.github.valvavo.directionassistant.SET_DIRECTION";
  public static final String ACTION_FEED_START = "io.github.valvavo.directionassistant.FEED_START";
  public static final String ACTION_FEED_STOP = "io.github.valvavo.directionassistant.FEED_STOP";
  public static final String ACTION_FEED_STATUS = "io.github.valvavo.directionassistant.FEED_STATUS";
  public static final String EXTRA_TEXT = "text";

  private static final String CHANNEL = "guidance";
  private static final int NOTIFICATION_ID = 1;

  /**
   * A fix older than this counts as stale, so meters guidance falls back to degrees. It is also
   * how long gpsWatch waits after the first lock before saying that meters are not available yet.
   */
  static final long GPS_FRESH_MS = 10000L;
  /**
   * When the angle is at least this large and the sideways offset is still small, the angle is
   * reported instead of meters (see onSensorChanged).
   */
  static final float METERS_MAX_ANGLE = 45f;

  // What the user was last told about GPS-based (meters) guidance.
  private static final int GPS_UNKNOWN = 0;
  private static final int GPS_METERS = 1;
  private static final int GPS_DEGREES = 2;

  /**
   * Immutable snapshot of what the UI and the notification show; state is null while scanning,
   * stopped or failed to start.
   */
  public static final class Status {
    public final boolean running;
    public final String main;
    public final String sub;
    public final DriftEngine.State state;

    Status(boolean running, String main, String sub, DriftEngine.State state) {
      this.running = running;
      this.main = main;
      this.sub = sub;
      this.state = state;
    }
  }

  /**
   * voiceOff is true when the service did not speak the text itself, which happens with voice
   * preference 0 and for the missing text-to-speech notice.
   */
  public interface Listener {
    void onStatus(Status s);

    void onMessage(String text, boolean voiceOff);
  }

  private static Listener listener;
  private static Status status;

  /**
   * Replays the latest status at once, so a listener attached mid-run shows the current state
   * without waiting for the next change.
   */
  static void setListener(Listener l) {
    listener = l;
    if (l != null && status != null) {
      l.onStatus(status);
    }
  }

  /**
   * Clears only if the same listener is still registered, so a late detach from an old screen
   * cannot remove a newer one.
   */
  static void clearListener(Listener l) {
    if (listener == l) {
      listener = null;
    }
  }

  static Status currentStatus() {
    return status;
  }

  public interface FeedListener {
    void onHeading(float deg);

    void onFix(double lat, double lng, float accuracy, float speedMps, float bearingDeg, long timeMs);

    void onFeedStopRequested();
  }

  private static FeedListener feedListener;
  /**
   * Static copy of the instance field feeding, so feeding() can be asked without a service
   * instance.
   */
  private static boolean feedingNow;

  static void setFeedListener(FeedListener l) {
    feedListener = l;
  }

  static void clearFeedListener(FeedListener l) {
    if (feedListener == l) {
      feedListener = null;
    }
  }

  static boolean feeding() {
    return feedingNow;
  }

  private final DriftEngine engine = new DriftEngine();
  private final HeadingFilter filter = new HeadingFilter(0.25f);
  private final CompassCheck compassCheck = new CompassCheck();
  private final DistanceTracker distance = new DistanceTracker();
  /**
   * 3x3 rotation matrix filled by getRotationMatrixFromVector on every sensor event and reused, so
   * events allocate nothing.
   */
  private final float[] rotation = new float[9];
  private final Handler handler = new Handler(Looper.getMainLooper());

  private Prefs prefs;
  private SensorManager sensors;
  private LocationManager locations;
  private Speaker speaker;
  private Beeper beeper;
  private Haptics haptics;
  private PowerManager.WakeLock wakeLock;

  private boolean feeding;
  private String feedTitle;
  private String feedMain;
  private long lastFeedHeading;
  private boolean running;
  /**
   * True from stopGuidance until endService. While it is set, stray intents must not call
   * stopSelf, or the spoken summary would be cut off.
   */
  private boolean stopping;
  private boolean locked;
  private boolean useMeters;
  private boolean gpsOn;
  /**
   * metersNow and angleOnly are set on every sensor event and read by apply to choose between
   * meter and degree speech.
   */
  private boolean metersNow;
  private boolean angleOnly;
  private float lastOffset;
  private String startNote;
  private int gpsSaid;

  private int axis;
  private float target;
  private float lastDiff;
  private long firstLockTime;
  /**
   * Automatic lock time: LOCK_DELAY_MS after start, and only once the filter has at least 5
   * samples.
   */
  private long lockAt;
  private static final long LOCK_DELAY_MS = 1200;
  /**
   * State plus "!" for hard drift. A status update is skipped when the key is unchanged.
   */
  private String stateKey;


  @Override
  protected void attachBaseContext(Context base) {
    // getString and getResources in this service resolve against the context returned by
    // Lang.wrap.
    super.attachBaseContext(Lang.wrap(base));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = new Prefs(this);
    sensors = getSystemService(SensorManager.class);
    locations = getSystemService(LocationManager.class);
    beeper = new Beeper();
    haptics = new Haptics(this);

    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel ch = new NotificationChannel(CHANNEL,
        getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With START_NOT_STICKY the system does not redeliver a null intent. A null or unknown action
    // falls through to the last branch and starts guidance.
    String action = intent == null ? null : intent.getAction();

    // Feed actions are checked first. While feeding, only ACTION_STOP is acted on among guidance
    // actions, so guidance can never start on top of a feed.
    if (ACTION_FEED_START.equals(action)) {
      if (!running && !feeding) {
        startFeed(intent.getStringExtra(EXTRA_TEXT));
      }
    } else if (ACTION_FEED_STOP.equals(action)) {
      stopFeed();
    } else if (ACTION_FEED_STATUS.equals(action)) {
      if (feeding) {
        String main = intent.getStringExtra(EXTRA_TEXT);
        if (main != null && !main.isEmpty() && !main.equals(feedMain)) {
          feedMain = main;
          scheduleNotification();
        }
      } else if (!running && !stopping) {
        stopSelf();
      }
    } else if (feeding) {
      if (ACTION_STOP.equals(action)) {
        // The feed owner is told before teardown that the stop came from the notification rather
        // than from itself.
        if (feedListener != null) {
          feedListener.onFeedStopRequested();
        }
        stopFeed();
      }
    } else if (ACTION_STOP.equals(action)) {
      stopGuidance(true);
    } else if (ACTION_SET_DIRECTION.equals(action)) {
      if (running) {
        setDirectionNow();
      } else if (!stopping) {
        stopSelf();
      }
    } else if (!running) {
      startGuidance();
    }

    return START_NOT_STICKY;
  }

  private boolean hasLocation() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void startGuidance() {
    useMeters = prefs.meters();
    // GPS is needed when goodEvery is positive (progress messages from distance.onFix) or when
    // meters are chosen.
    boolean wantGps = prefs.goodEvery() > 0 || useMeters;
    boolean canGps = wantGps && hasLocation();
    // Below API 34 with no GPS, fgsTypes stays 0 and the two-argument startForeground is used. The
    // location type is added only when the permission is held.
    int fgsTypes = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
    if (canGps) {
      fgsTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    }

    // running is set before setStatus, so the snapshot reads as running and the notification
    // refresh is scheduled.
    running = true;
    stopping = false;
    locked = false;
    stateKey = null;
    angleOnly = false;
    metersNow = false;
    gpsSaid = GPS_UNKNOWN;
    startNote = null;
    firstLockTime = 0;
    setStatus(getString(R.string.scanning), getString(R.string.scanning_sub), null);

    try {
      if (fgsTypes != 0) {
        startForeground(NOTIFICATION_ID, buildNotification(), fgsTypes);
      } else {
        startForeground(NOTIFICATION_ID, buildNotification());
      }
    } catch (RuntimeException e) {
      running = false;
      setStatus(getString(R.string.ready), getString(R.string.start_failed), null);
      stopSelf();
      return;
    }

    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "DirectionAssistant:guidance");
    // A timeout of 21,600,000 ms (6 h) bounds how long the CPU can be held if no stop path
    // releases the lock.
    wakeLock.acquire(6 * 60 * 60 * 1000L);

    // The Speaker is created once per service instance and reused across runs. Its callback may
    // come from another thread, so the message is posted to the main handler.
    if (speaker == null) {
      speaker = new Speaker(this, () -> handler.post(() -> {
        Listener l = listener;
        if (l != null) {
          l.onMessage(getString(R.string.tts_missing), true);
        }
      }));
    }

    // The rotation vector is preferred and the geomagnetic one is the fallback. With neither, the
    // run is stopped without a summary.
    Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (s == null) {
      s = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }
    if (s == null) {
      message(getString(R.string.no_compass));
      stopGuidance(false);
      return;
    }

    // All trackers share the elapsedRealtime clock that the callbacks use later.
    long now = SystemClock.elapsedRealtime();
    engine.reset();
    filter.reset();
    compassCheck.reset();
    distance.reset(prefs.goodEvery(), now);
    lockAt = now + LOCK_DELAY_MS;
    sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);

    if (wantGps) {
      if (canGps && locations != null && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        try {
          // Fixes arrive at most once per second with no distance filter. gpsWatch starts a second
          // later and keeps rescheduling itself.
          locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper());
          gpsOn = true;
          handler.postDelayed(gpsWatch, 1000);
        } catch (SecurityException e) {
          gpsOn = false;
        }
      }
      // When GPS was wanted but could not start, the reasons are joined with a space and spoken
      // once at the first lock, and meters mode is dropped for this run.
      if (!gpsOn) {
        StringBuilder sb = new StringBuilder();
        if (useMeters) {
          sb.append(getString(R.string.meters_need_gps));
        }
        if (prefs.goodEvery() > 0) {
          sb.append(sb.length() > 0 ? " " : "").append(getString(R.string.need_location));
        }
        startNote = sb.toString();
        useMeters = false;
      }
    }
  }

  /**
   * Without samples yet, the automatic lock is moved forward to now, so lock happens as soon as 5
   * samples exist. When already locked, this re-locks to the current heading.
   */
  private void setDirectionNow() {
    long now = SystemClock.elapsedRealtime();
    if (filter.samples() == 0) {
      lockAt = now;
      return;
    }
    lock(now);
  }

  /**
   * Takes the best axis from the filter and its heading as the target. It then restarts
   * distance-since-lock, the engine state and the compass check, and clears stateKey so the next
   * engine output is shown even if unchanged.
   */
  private void lock(long now) {
    axis = filter.bestAxis();
    target = filter.heading(axis);
    locked = true;
    // firstLockTime is kept from the first lock only, so gpsWatch's 10 s grace period is not
    // restarted by re-locks.
    if (firstLockTime == 0) {
      firstLockTime = now;
    }

    distance.resetSince();
    engine.resetState();
    compassCheck.reset();
    stateKey = null;

    if (prefs.sound()) {
      beeper.chime();
    }
    setStatus(getString(R.string.dir_set), getString(R.string.dir_set_sub), DriftEngine.State.OK);
    String say = getString(R.string.dir_set_speech);
    if (startNote != null && !startNote.isEmpty()) {
      say = say + " " + startNote;
    }
    // Cleared after use so later re-locks do not repeat the GPS note.
    startNote = null;
    message(say);
  }

  /**
   * Example run: a lock at t=0 with no fresh fix says meters_wait_gps at t≥10 s. A later fresh fix
   * says meters_ready, and going stale afterwards says meters_lost. The poor-GPS check runs even
   * before the lock, and once running is false the runnable stops rescheduling itself.
   */
  private final Runnable gpsWatch = new Runnable() {
    @Override
    public void run() {
      if (!running) {
        return;
      }
      long now = SystemClock.elapsedRealtime();
      if (distance.shouldWarnPoorGps(now)) {
        message(getString(R.string.poor_gps));
      }
      if (!useMeters || !locked) {
        handler.postDelayed(this, 1000);
        return;
      }
      boolean fresh = distance.fresh(now, GPS_FRESH_MS);
      if (fresh) {
        if (gpsSaid != GPS_METERS) {
          gpsSaid = GPS_METERS;
          message(getString(R.string.meters_ready));
        }
      } else if (gpsSaid == GPS_METERS
          || (gpsSaid == GPS_UNKNOWN && now - firstLockTime >= GPS_FRESH_MS)) {
        boolean wasOn = gpsSaid == GPS_METERS;
        gpsSaid = GPS_DEGREES;
        message(getString(wasOn ? R.string.meters_lost : R.string.meters_wait_gps));
      }
      handler.postDelayed(this, 1000);
    }
  };

  /**
   * Without fine location permission no feed is possible, so the service stops at once. Both
   * foreground types are declared from API 34, otherwise location only.
   */
  private void startFeed(String title) {
    if (!hasLocation()) {
      stopSelf();
      return;
    }
    feeding = true;
    feedingNow = true;
    stopping = false;
    // A null or empty title falls back to the app name. feedMain starts as the title and is
    // replaced by FEED_STATUS text.
    feedTitle = title == null || title.isEmpty() ? getString(R.string.app_name) : title;
    feedMain = feedTitle;

    int fgsTypes = Build.VERSION.SDK_INT >= 34
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    try {
      startForeground(NOTIFICATION_ID, buildNotification(), fgsTypes);
    } catch (RuntimeException e) {
      feeding = false;
      feedingNow = false;
      stopSelf();
      return;
    }

    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "DirectionAssistant:route");
    wakeLock.acquire(6 * 60 * 60 * 1000L);

    // A missing rotation sensor or a rejected location request leaves the feed running with
    // whatever source remains, since both failures are tolerated.
    filter.reset();
    lastFeedHeading = 0;
    Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (s == null) {
      s = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }
    if (s != null) {
      sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
    }
    try {
      if (locations != null) {
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper());
      }
    } catch (IllegalArgumentException | SecurityException e) {
    }
  }

  private void stopFeed() {
    // A stop with no active feed still ends an idle service, unless guidance is running or its
    // summary is being spoken.
    if (!feeding) {
      if (!running && !stopping) {
        stopSelf();
      }
      return;
    }
    feeding = false;
    feedingNow = false;
    sensors.unregisterListener(this);
    if (locations != null) {
      locations.removeUpdates(this);
    }
    handler.removeCallbacks(notificationUpdate);
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  static final long FEED_HEADING_MS = 100;

  /**
   * Headings are sent at most every FEED_HEADING_MS (100 ms) and only after 3 samples.
   * lastFeedHeading is updated only when a heading is actually sent, so an unusable axis is
   * retried on the next event.
   */
  private void feedHeading(SensorEvent ev) {
    SensorManager.getRotationMatrixFromVector(rotation, ev.values);
    filter.add(rotation);
    long now = SystemClock.elapsedRealtime();
    if (now - lastFeedHeading < FEED_HEADING_MS || filter.samples() < 3) {
      return;
    }
    int axis = filter.bestAxis();
    if (!filter.usable(axis)) {
      return;
    }
    lastFeedHeading = now;
    if (feedListener != null) {
      feedListener.onHeading(filter.heading(axis));
    }
  }

  @Override
  public void onSensorChanged(SensorEvent e) {
    if (feeding) {
      feedHeading(e);
      return;
    }
    if (!running) {
      return;
    }
    // Every event feeds the filter, including those before the lock, so bestAxis has samples to
    // choose from when lock runs.
    SensorManager.getRotationMatrixFromVector(rotation, e.values);
    filter.add(rotation);
    long now = SystemClock.elapsedRealtime();

    if (!locked) {
      if (now >= lockAt && filter.samples() >= 5) {
        lock(now);
      }
      return;
    }
    if (!filter.usable(axis)) {
      return;
    }

    if (compassCheck.add(Heading.headingOf(rotation, axis), now)) {
      message(getString(R.string.compass_warning));
    }

    engine.setSpeakStraight(prefs.voice() == Prefs.VOICE_ALWAYS);
    float diff = Heading.angleDiff(filter.heading(axis), target);
    lastDiff = diff;

    // Meters apply only while a fix is fresh. offset is the sideways distance: for example, 20 m
    // walked since the lock at diff 10° gives 20 × sin 10° ≈ 3.47 m.
    boolean meters = useMeters && distance.fresh(now, GPS_FRESH_MS);
    metersNow = meters;
    angleOnly = false;
    if (meters) {
      float tMeters = prefs.thresholdMeters();
      float offset = (float) (distance.since() * Math.sin(Math.toRadians(diff)));
      lastOffset = offset;
      // A large turn right after locking covers little ground yet; report it as a hard drift by angle.
      if (Math.abs(diff) >= METERS_MAX_ANGLE && Math.abs(offset) <= 2 * tMeters) {
        diff = Math.signum(diff) * (2 * tMeters + 0.01f);
        angleOnly = true;
      } else {
        diff = offset;
      }
      engine.setThreshold(tMeters);
    } else {
      engine.setThreshold(prefs.threshold());
    }

    apply(engine.update(diff, now));
  }

  @Override
  public void onAccuracyChanged(Sensor s, int accuracy) {
    // Both LOW and UNRELIABLE accuracy pass the ≤ test. warnAllowed keeps the warning from
    // repeating too often.
    if (running && locked && accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
        && compassCheck.warnAllowed(SystemClock.elapsedRealtime())) {
      message(getString(R.string.compass_warning));
    }
  }

  /**
   * Turns one engine output into the status, beeps (sound preference), vibration (vibrate
   * preference) and speech.
   */
  private void apply(DriftEngine.Output out) {
    if (out.changed) {
      String key = out.state + (out.hard ? "!" : "");
      if (!key.equals(stateKey)) {
        stateKey = key;
        setStatus(stateMain(out), stateSub(out), out.state);
      }
    }

    if (prefs.sound()) {
      for (DriftEngine.Beep b : out.beeps) {
        beeper.beep(b.pan, b.freq, b.durMs, b.triangle);
      }
    }

    if (out.vibration != null && prefs.vibrate()) {
      haptics.vibrate(out.vibration);
    }

    if (out.speech == DriftEngine.Speech.BACK_ON_TRACK) {
      message(getString(R.string.back_on_track));
    } else if (out.speech == DriftEngine.Speech.DRIFT) {
      boolean right = out.state == DriftEngine.State.RIGHT;
      if (metersNow && !angleOnly) {
        // The spoken meters are rounded with a floor of 1, so an offset of 0.3 m is spoken as 1.
        // The quantity picks the plural form and also fills the number.
        int n = Math.max(1, Math.round(Math.abs(lastOffset)));
        int id = out.hard ? (right ? R.plurals.hard_drift_right_m : R.plurals.hard_drift_left_m)
            : (right ? R.plurals.drift_right_m : R.plurals.drift_left_m);
        message(getResources().getQuantityString(id, n, n));
      } else {
        // lastDiff holds the real angle from before any meters substitution, so in angleOnly mode
        // the degrees are still spoken correctly.
        int a = Math.round(Math.abs(lastDiff));
        int id = out.hard ? (right ? R.string.hard_drift_right : R.string.hard_drift_left) :
            (right ? R.string.drift_right : R.string.drift_left);
        message(getString(id, a));
      }
    } else if (out.speech == DriftEngine.Speech.STRAIGHT && prefs.voice() != Prefs.VOICE_OFF) {
      speaker.say(getString(R.string.straight));
    }
  }

  /**
   * LEFT and RIGHT pick the hard or soft text, and any other state shows straight. stateSub below
   * follows the same pattern.
   */
  private String stateMain(DriftEngine.Output out) {
    switch (out.state) {
      case RIGHT:
        return getString(out.hard ? R.string.h_right : R.string.s_right);
      case LEFT:
        return getString(out.hard ? R.string.h_left : R.string.s_left);
      default:
        return getString(R.string.straight);
    }
  }

  private String stateSub(DriftEngine.Output out) {
    switch (out.state) {
      case RIGHT:
        return getString(out.hard ? R.string.h_right_sub : R.string.s_right_sub);
      case LEFT:
        return getString(out.hard ? R.string.h_left_sub : R.string.s_left_sub);
      default:
        return getString(R.string.straight_sub);
    }
  }

  @Override
  public void onLocationChanged(Location l) {
    if (feeding) {
      if (feedListener != null) {
        feedListener.onFix(l.getLatitude(), l.getLongitude(),
            l.hasAccuracy() ? l.getAccuracy() : 999f,
            l.hasSpeed() ? l.getSpeed() : -1f,
            l.hasBearing() ? l.getBearing() : -1f,
            l.getTime());
      }
      return;
    }
    if (!running) {
      return;
    }
    // Only a positive return from onFix is announced as progress.
    int walked = distance.onFix(l.getLatitude(), l.getLongitude(),
        l.hasAccuracy() ? l.getAccuracy() : 999f, SystemClock.elapsedRealtime());
    if (walked > 0) {
      message(getString(R.string.doing_good, walked));
    }
  }

  /**
   * Provider changes need no handling here; if fixes stop, gpsWatch's freshness check reports it.
   */
  @Override
  public void onProviderEnabled(String p) {
  }

  @Override
  public void onProviderDisabled(String p) {
  }

  @Override
  public void onStatusChanged(String p, int s, Bundle b) {
  }

  /**
   * With voice preference 0 nothing is spoken and the listener is told it may present the text.
   * speaker is null until guidance first starts.
   */
  private void message(String text) {
    boolean voiceOff = prefs.voice() == Prefs.VOICE_OFF;
    if (!voiceOff && speaker != null) {
      speaker.say(text);
    }
    Listener l = listener;
    if (l != null) {
      l.onMessage(text, voiceOff);
    }
  }

  /**
   * Held in a field so that removeCallbacks can find the same Runnable instance.
   */
  private final Runnable notificationUpdate = this::refreshNotification;

  /**
   * Repeated calls are harmless: once not running, it only stops an idle service. Sensors, GPS,
   * callbacks, haptics and the wake lock are released before the summary is built.
   */
  private void stopGuidance(boolean goodbye) {
    if (!running) {
      if (!stopping) {
        stopSelf();
      }
      return;
    }
    running = false;
    stopping = true;
    sensors.unregisterListener(this);
    if (gpsOn) {
      locations.removeUpdates(this);
      gpsOn = false;
    }
    handler.removeCallbacks(gpsWatch);
    handler.removeCallbacks(notificationUpdate);
    haptics.cancel();
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);

    StringBuilder msg = new StringBuilder(getString(R.string.stopped)).append('.');
    if (goodbye) {
      // Distance counts only above 5 and is rounded: 123.6 becomes 124. The drift count is always
      // appended.
      if (distance.total() > 5) {
        msg.append(' ').append(getString(R.string.summary_distance, (int) Math.round(distance.total())));
      }
      int n = engine.getDriftEvents();
      msg.append(' ').append(n > 0
          ? getResources().getQuantityString(R.plurals.summary_drifts, n, n)
          : getString(R.string.summary_no_drift));
    }
    setStatus(getString(R.string.stopped), getString(R.string.stopped_sub), null);
    boolean voiceOff = prefs.voice() == Prefs.VOICE_OFF;
    Listener l = listener;
    if (l != null) {
      l.onMessage(msg.toString(), voiceOff);
    }

    if (!voiceOff && speaker != null) {
      // Let the summary finish speaking, but don't wait forever for it.
      final Runnable backstop = this::endService;
      // Whichever comes first, the end of speech or 12 s, ends the service. The speech callback
      // removes the backstop so endService does not run twice.
      handler.postDelayed(backstop, 12000);
      speaker.say(msg.toString(), () -> {
        handler.removeCallbacks(backstop);
        endService();
      });
      return;
    }
    endService();
  }

  private void endService() {
    // The guard keeps a late speech callback from stopping a run that was started again in the
    // meantime.
    if (!running && !feeding) {
      stopping = false;
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    // Tears down whichever mode is still active when the system destroys the service without a
    // stop intent, and marks the status stopped so the UI does not show a stale run.
    if (feeding) {
      feeding = false;
      feedingNow = false;
      sensors.unregisterListener(this);
      if (locations != null) {
        locations.removeUpdates(this);
      }
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    if (running) {
      running = false;
      sensors.unregisterListener(this);
      if (gpsOn) {
        locations.removeUpdates(this);
      }
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
      setStatus(getString(R.string.stopped), getString(R.string.stopped_sub), null);
    }
    // Removes gpsWatch, the pending notification update and any summary backstop in one call.
    handler.removeCallbacksAndMessages(null);
    if (speaker != null) {
      speaker.shutdown();
    }
    beeper.shutdown();
    super.onDestroy();
  }

  private void setStatus(String main, String sub, DriftEngine.State state) {
    // The snapshot records running as it is now. A notification refresh is scheduled only while
    // guidance runs; feed text schedules its own refresh.
    status = new Status(running, main, sub, state);
    Listener l = listener;
    if (l != null) {
      l.onStatus(status);
    }
    if (running) {
      scheduleNotification();
    }
  }

  private long lastNotification;

  private void scheduleNotification() {
    long now = SystemClock.elapsedRealtime();
    handler.removeCallbacks(notificationUpdate);
    // At most one notify per second, with only the latest pending: last shown 400 ms ago gives a
    // delay of 600 ms, and 1000 ms or more gives 0.
    handler.postDelayed(notificationUpdate, Math.max(0, 1000 - (now - lastNotification)));
  }

  private void refreshNotification() {
    // A refresh that fires after stopForeground would otherwise post the notification again.
    if (!running && !feeding) {
      return;
    }
    lastNotification = SystemClock.elapsedRealtime();
    getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
  }

  private Notification buildNotification() {
    Intent open = new Intent(this, WebActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 0, 1 and 2 keep the three PendingIntents distinct, so none overwrites another.
    PendingIntent tap = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent setDir = PendingIntent.getService(this, 1,
        new Intent(this, DirectionService.class).setAction(ACTION_SET_DIRECTION),
        PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, DirectionService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE);

    // The feed notification offers only Stop, which onStartCommand routes to stopFeed while
    // feeding.
    if (feeding) {
      Notification.Builder rb = new Notification.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(feedMain)
          .setContentText(getString(R.string.notif_route, feedTitle))
          .setContentIntent(tap)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setCategory(Notification.CATEGORY_NAVIGATION)
          .addAction(new Notification.Action.Builder(
              Icon.createWithResource(this, R.drawable.ic_notification),
              getString(R.string.stop), stop).build());
      if (Build.VERSION.SDK_INT >= 31) {
        rb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      }
      return rb.build();
    }

    Status s = status;
    Notification.Builder b = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(s != null ? s.main : getString(R.string.app_name))
        .setContentText(getString(R.string.notif_running))
        .setContentIntent(tap)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_NAVIGATION)
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_notification),
            getString(R.string.set_direction), setDir).build())
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_notification),
            getString(R.string.stop), stop).build());
    if (Build.VERSION.SDK_INT >= 31) {
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return b.build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
