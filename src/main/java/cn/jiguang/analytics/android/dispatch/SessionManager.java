/*
 * Tracks app usage sessions and the pages visited in them, and persists them through FileStore for
 * later reporting. The public start, stop, pageEnter and pageExit calls only check their input and
 * queue a SessionTask on the TaskExecutor. Those tasks change currentSession and currentPage and
 * call back into startSession and saveCurrentSession. A finished page is cached as part of the
 * current session under one storage key, and the next startSession moves that cached session into
 * a stored list under another key. getData drains that list into a JSON array, and initialize
 * registers this instance with ReportManager.
 */
package cn.jiguang.analytics.android.dispatch;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.analytics.android.event.DeviceInfo;
import cn.jiguang.analytics.android.event.Page;
import cn.jiguang.analytics.android.event.Session;
import cn.jiguang.analytics.android.log.Logger;
import cn.jiguang.analytics.android.storage.FileStore;
import cn.jiguang.analytics.android.util.DeviceUtils;
import cn.jiguang.analytics.android.util.JsonUtils;
import cn.jiguang.analytics.android.util.TaskExecutor;
import cn.jiguang.analytics.android.util.ValueUtils;

import cn.jiguang.api.JCoreInterface;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Implementation for session related operations
 * including creating, storing and collecting sessions
 *
 */
public final class SessionManager extends DataSource {
	/**
	 * Application context, set by initialize or startSession; saveCurrentSession, saveSessions and
	 * getData do nothing while it is null.
	 */
	Context context;
    /**
     * Session being recorded; startSession replaces it and SessionTask changes it on the executor.
     */
    Session currentSession;
    /**
     * Page entered but not yet added to the session; startSession resets it to null, and PAGE_EXIT
     * accepts it only while its index is one past the session's page count.
     */
    Page currentPage;
	/**
	 * Read by SessionTask: when false, a page enter first resumes the session and a page exit
	 * first ends it.
	 */
	boolean started;
    private boolean enabled = true;
    /**
     * Set only at the end of a successful initialize, so a call with a null context leaves the
     * manager open to a later retry.
     */
    private AtomicBoolean initialized = new AtomicBoolean();
	private static SessionManager sInstance;
	/**
	 * Log tags, messages and storage keys, read by index here and by SessionTask; strings[0] keys
	 * the stored session list, strings[1] the cached current session, and strings[13] the
	 * timestamp that seeds the session id.
	 */
	static final String[] strings;

	// Decodes the obfuscated string table
	static {
		// Runs once at class load and must leave all 24 slots filled, since every log call and
		// storage key in this class and in SessionTask indexes into strings.
		String[] decoded = new String[24];
		String encoded = "";
		int state = -1;
		int slot = 0;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int pending;
			if (length <= 1) {
				pos = 0;
				pending = 1;
			} else {
				pos = 0;
				pending = 0;
			}
			while (true) {
				if (pending != 0) {
					int counter = pos;
					while (true) {
						char ch = chars[pos];
						int keyIndex = counter % 5;
						chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 2 : 5 : 87 : 31 : 62));
						counter++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = counter;
					pending = 0;
					continue;
				}
				if (length <= pos) {
					String text = new String(chars).intern();
					switch (state) {
						case 0:
							decoded[slot] = text;
							encoded = "";
							state = 1;
							slot = 2;
							break;
						case 1:
							decoded[slot] = text;
							encoded = "";
							state = 2;
							slot = 3;
							break;
						case 2:
							decoded[slot] = text;
							encoded = "";
							state = 3;
							slot = 4;
							break;
						case 3:
							decoded[slot] = text;
							encoded = "";
							state = 4;
							slot = 5;
							break;
						case 4:
							decoded[slot] = text;
							encoded = "";
							state = 5;
							slot = 6;
							break;
						case 5:
							decoded[slot] = text;
							encoded = "";
							state = 6;
							slot = 7;
							break;
						case 6:
							decoded[slot] = text;
							encoded = "";
							state = 7;
							slot = 8;
							break;
						case 7:
							decoded[slot] = text;
							encoded = "";
							state = 8;
							slot = 9;
							break;
						case 8:
							decoded[slot] = text;
							encoded = "";
							state = 9;
							slot = 10;
							break;
						case 9:
							decoded[slot] = text;
							encoded = "";
							state = 10;
							slot = 11;
							break;
						case 10:
							decoded[slot] = text;
							encoded = "";
							state = 11;
							slot = 12;
							break;
						case 11:
							decoded[slot] = text;
							encoded = "";
							state = 12;
							slot = 13;
							break;
						case 12:
							decoded[slot] = text;
							encoded = "";
							state = 13;
							slot = 14;
							break;
						case 13:
							decoded[slot] = text;
							encoded = "";
							state = 14;
							slot = 15;
							break;
						case 14:
							decoded[slot] = text;
							encoded = "";
							state = 15;
							slot = 16;
							break;
						case 15:
							decoded[slot] = text;
							encoded = "";
							state = 16;
							slot = 17;
							break;
						case 16:
							decoded[slot] = text;
							encoded = "";
							state = 17;
							slot = 18;
							break;
						case 17:
							decoded[slot] = text;
							encoded = "";
							state = 18;
							slot = 19;
							break;
						case 18:
							decoded[slot] = text;
							encoded = "";
							state = 19;
							slot = 20;
							break;
						case 19:
							decoded[slot] = text;
							encoded = "";
							state = 20;
							slot = 21;
							break;
						case 20:
							decoded[slot] = text;
							encoded = "";
							state = 21;
							slot = 22;
							break;
						case 21:
							decoded[slot] = text;
							encoded = "";
							state = 22;
							slot = 23;
							break;
						case 22:
							decoded[slot] = text;
							strings = decoded;
							break outer;
						default:
							decoded[slot] = text;
							encoded = "";
							state = 0;
							slot = 1;
							break;
					}
					break;
				}
				pending = 1;
			}
		}
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private SessionManager() {
	}

	final void setStarted(boolean started) {
		this.started = started;
	}

	public static SessionManager getInstance() {
		if (sInstance == null) {
			sInstance = new SessionManager();
		}
		return sInstance;
	}
	
	/**
	 * <p> Set the end time and end device stats of the current session and cache it
	 * */
 	final synchronized void saveCurrentSession() {
		if (currentSession == null || context == null) {
			return;
		}
		
		Logger.v(strings[6], strings[17] + currentSession.toJson().toString());
		// The end time is refreshed on every save, so the cached copy carries the time of the last
		// page exit or pause.
		currentSession.setEndTime(System.currentTimeMillis());
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.collect(context);
		currentSession.setEndStats(deviceInfo);
		// Overwrites any earlier cached copy; saveSessions later moves it into the stored list.
		FileStore.writeObject(context, strings[1], currentSession);
	}
	
	/**
	 *  <p>Move the cached current session into the stored session list
	 * 
	 * */
	private synchronized void saveSessions() {
		Logger.w(strings[6], strings[5]);
		
		if (context == null) {
			return;
		}
		
		// When nothing is cached (first run, or already moved), the method stops here, so a second
		// call does not move the same session again.
		Object obj = FileStore.readObject(context, strings[1]);
		if (!(obj instanceof Session)) {
			Logger.w(strings[6], strings[2]);			
			return;
		}
		// clear the session save in cache
		FileStore.deleteFile(context, strings[1]);
		Session session = (Session)obj;
		
		ArrayList<Session> sessions = FileStore.readList(context, strings[0]);
		if (sessions != null) {
			// Removing an equal entry first (per Session.equals) keeps each session in the list
			// only once and moves it to the end.
			if (sessions.remove(session)) {
				Logger.w(strings[6], strings[4]);
			}
		} else {
			sessions = new ArrayList<Session>();
		}
		sessions.add(session);
		for (Session sess : sessions) {
            Logger.d(strings[6], strings[3] + sess.toJson().toString());
        }
		// The whole list is rewritten; getData deletes it after reading it.
		FileStore.writeList(context, strings[0], sessions);
	}
	
	/**
	 * <p>Store the previous session and start a new one
	 * 
	 */
	final void startSession(Context context) {
		// Must run before any page is added: it flushes the previous cached session into the
		// stored list, then replaces currentSession and clears currentPage.
		StringBuilder builder;
		String appKey;
		String sessionId;
		String deviceId;
		
		Logger.w(strings[6], strings[14]);
		saveSessions();
		this.context = context.getApplicationContext();
		currentSession = new Session();
		// The seed is the timestamp that resumeSession stores under strings[13], or the current
		// time if none is stored yet.
		long nowDate = FileStore.getInstance(context).getLong(strings[13], System.currentTimeMillis());
		builder = new StringBuilder();
        appKey = JCoreInterface.getAppKey();
        if (!ValueUtils.isEmpty(appKey)) {
            builder.append(appKey);
        }
        deviceId = JCoreInterface.getDeviceId(context);
        if (!ValueUtils.isEmpty(deviceId)) {
            builder.append(deviceId);
        }

        // The id is the MD5 of appKey, device id and seed joined together, with empty parts
        // skipped; e.g. key "abc", id "d1" and seed 1000 hash "abcd11000", so the same seed always
        // gives the same id.
        sessionId = DeviceUtils.md5(builder.append(nowDate).toString());
		currentSession.setStartTime(System.currentTimeMillis());
		currentSession.setEndTime(System.currentTimeMillis());
		// The session id is stored through setPageName.
		currentSession.setPageName(sessionId);

		DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.collect(context);
        currentSession.setStartStats(deviceInfo);
        this.currentPage = null;
	}
	
	/**
	 * Only contexts that are neither null nor an Application pass, so start and stop ignore
	 * application-wide contexts.
	 */
	private static boolean isValidContext(Context context) {
		if (context == null) {
			Logger.d(strings[6], strings[19]);
			return false;
		} else if (context instanceof Application) {
			// Application contexts are rejected
			Logger.d(strings[6], strings[20]);
			return false;
		}
		return true;
	}

	public final void start(Context context) {
		Logger.v(strings[6], strings[21]);
		if (!isValidContext(context)) {
			return;
		}
		
		// The queued SessionTask, not this method, changes the session state.
		TaskExecutor.getInstance().execute(
				new SessionTask(this, SessionAction.START, context));		
	}

	public final void stop(Context context) {
		Logger.v(strings[6], strings[16]);
		if (!isValidContext(context)) {
			return;
		}
		
		TaskExecutor.getInstance().execute(
				new SessionTask(this, SessionAction.END, context));
	}

	/**
	 * The context is not checked here; SessionTask's constructor replaces a null one with the
	 * manager's application context. Only an empty page name is rejected before queuing.
	 */
	public final void pageEnter(Context context, String pageName) {
		if (TextUtils.isEmpty(pageName)) {
			Logger.e(strings[6], strings[15]);
			return;
		}
		
		TaskExecutor.getInstance().execute(
				new SessionTask(this, SessionAction.PAGE_ENTER, context,
						pageName));
	}

	public final void pageExit(Context context, String pageName) {
		if (TextUtils.isEmpty(pageName)) {
			Logger.e(strings[6], strings[23]);
			return;
		}
		
		TaskExecutor.getInstance().execute(
				new SessionTask(this, SessionAction.PAGE_EXIT, context,
						pageName));
	}
	
	/**
	 * <p>Collect the stored sessions as a JSON array and delete the stored list.
	 *
	 * @return the json array of sessions, or null if there is none
	 */
	@Override
	public final Object getData() {

		Logger.d(strings[6], strings[10]);
		if (context == null) {
			Logger.wtf(strings[6], strings[9]);
			return null;
		}
		
		ArrayList<Session> sessions = FileStore.readList(context, strings[0]);
		JSONArray array = new JSONArray();
		if (sessions != null) {
			for (Session session : sessions) {
				// Sessions with no pages are dropped, so a session that was started and ended
				// without any page exit never reaches the report.
				if (session == null || session.getPages() == null || session.getPages().size() <= 0) {
					continue;
				}
				JSONObject json = session.toJson();
				if (!JsonUtils.isJsonEmpty(json)) {
					array.put(json);
				}
			}
			// The list is deleted whenever it was read, even if every entry was skipped, so each
			// stored session is returned at most once.
			FileStore.deleteFile(context, strings[0]);
			if (!JsonUtils.isJsonEmpty(array)) {
				return array;
			}
		}
		// Null also covers a missing list or a list with nothing to report.
		return null;
	}

	public final void initialize(Context context) {
		// Once an earlier call has completed, later calls stop at this check.
		if (initialized.get()) {
    		// already initialized
    		return;
    	}
		
		if (context == null) {
			Logger.wtf(strings[6], strings[22]);
			return;
		}
		
		this.context = context.getApplicationContext();
        // Hands lifecycle callbacks to a LifecycleDispatcher bound to this manager, then registers
        // the manager with ReportManager.
        JCoreInterface.setAnalysisAction(new LifecycleDispatcher(this));
        ReportManager.getInstance().register(this);
        initialized.set(true);
	}
}
