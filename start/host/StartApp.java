package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.renvavo.spark195.mPanelURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host side of the start command (./start): Robolectric runs the app the way a user opens it.
 * It launches an activity (SplashRTX unless told otherwise) or sends a broadcast, follows the
 * activities the app starts, feeds keys, clicks and typed text, lets the main looper and the
 * background threads run, then prints what the screen shows and saves a PNG of it.
 * Steps come one a line from the file named by -Dstart.args (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPageWebView.class)
public class StartApp {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final PrintStream out = System.out;
    /** The view a click last hit: typed text goes there when it is a text field. */
    private View lastClicked;
    private final java.util.Set<Intent> launchedIntents = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        // The host is an Android TV device: it has the leanback feature, and the device's TV provider,
        // which Robolectric lacks (stubs/host/com/android/providers/tv)
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        // A device starts the manifest's androidx.startup provider with the process (WorkManager,
        // ProcessLifecycleOwner); Robolectric does not.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app().getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(com.android.providers.tv.TvProvider.class, android.media.tv.TvContract.AUTHORITY);
        // and its documents provider for the SAF folders of its shared storage (stubs/host/com/android/externalstorage)
        Robolectric.setupContentProvider(com.android.externalstorage.ExternalStorageProvider.class, com.android.externalstorage.ExternalStorageProvider.AUTHORITY);
        // Its local folders (a DVR or timeshift location) lie on mounted storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(new java.io.File("/"), android.os.Environment.MEDIA_MOUNTED);
        // Its shared storage (where a user copies files to) is -Dstart.storage=DIR when given, else a fresh folder
        if (!System.getProperty("start.storage", "").isEmpty()) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(new File(System.getProperty("start.storage")).toPath());
        }
        // and StatFs gives the real sizes of that folder's file system (Robolectric's gives 0 bytes)
        File storage = new File(System.getProperty("start.storage", "/"));
        org.robolectric.shadows.ShadowStatFs.registerStats(new File("/"), (int) (storage.getTotalSpace() / 4096),
                (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        if (System.getenv("START_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        String panel = System.getProperty("panel.url", "");
        if (!panel.isEmpty()) {
            mPanelURL.mApiUrl = panel;
        }
        List<String> steps = new ArrayList<>();
        String file = System.getProperty("start.args", "");
        if (!file.isEmpty() && new File(file).exists()) {
            steps.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        boolean launched = false;
        for (String step : steps) {
            if (step.startsWith("start:") || step.startsWith("broadcast:")) {
                launched = true;
            }
        }
        if (!launched) {
            steps.add(0, "start:com.renvavo.spark195.MODS.activity.SplashRTX");
            steps.add(1, "wait:3000");
        }
        Intent pending = null;
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            out.println("> " + step);
            switch (verb) {
                case "start":
                case "broadcast":
                    flush(pending);
                    pending = new Intent();
                    if (verb.equals("start")) {
                        pending.setComponent(new ComponentName(app().getPackageName(), arg));
                    } else {
                        pending.setAction(arg);
                        pending.setPackage(app().getPackageName());
                    }
                    continue;
                case "extra":
                    String[] kv = arg.split("=", 2);
                    pending.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                    continue;
                case "data":
                    pending.setData(android.net.Uri.parse(arg));
                    continue;
                case "receiver":
                    pending.setComponent(new ComponentName(app().getPackageName(), arg));
                    continue;
                case "extra-int":
                    String[] ki = arg.split("=", 2);
                    pending.putExtra(ki[0], Integer.parseInt(ki[1]));
                    continue;
                case "extra-long":
                    String[] kl = arg.split("=", 2);
                    pending.putExtra(kl[0], Long.parseLong(kl[1]));
                    continue;
                case "extra-bool":
                    String[] kb = arg.split("=", 2);
                    pending.putExtra(kb[0], Boolean.parseBoolean(kb[1]));
                    continue;
                default:
                    break;
            }
            flush(pending);
            pending = null;
            switch (verb) {
                case "wait":
                    idle(Long.parseLong(arg.isEmpty() ? "1000" : arg));
                    break;
                case "key":
                    key(arg, false);
                    break;
                case "longkey":
                    key(arg, true);
                    break;
                case "click":
                    click(arg);
                    break;
                case "type":
                    type(arg);
                    break;
                case "back":
                    key("BACK", false);
                    break;
                case "done":
                    done();
                    break;
                case "screen":
                    show();
                    break;
                case "query": {
                    // The rows of one of the app's content URIs, as `content query` on a device:
                    // query:URI or query:URI|COLUMN,COLUMN
                    String[] uq = arg.split("\\|", 2);
                    try (android.database.Cursor c = app().getContentResolver().query(android.net.Uri.parse(uq[0]),
                            uq.length > 1 ? uq[1].split(",") : null, null, null, null)) {
                        out.println("rows: " + (c == null ? 0 : c.getCount()));
                        while (c != null && c.moveToNext() && c.getPosition() < 20) {
                            StringBuilder row = new StringBuilder("  Row: " + c.getPosition());
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                row.append(i == 0 ? " " : ", ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                            }
                            out.println(row);
                        }
                    }
                    break;
                }
                case "pref":
                case "pref-int":
                case "pref-bool": {
                    // A value in the app's preferences, as one edits shared_prefs on a device
                    String[] kp = arg.split("=", 2);
                    android.content.SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit();
                    if (verb.equals("pref-int")) {
                        editor.putInt(kp[0], Integer.parseInt(kp[1]));
                    } else if (verb.equals("pref-bool")) {
                        editor.putBoolean(kp[0], Boolean.parseBoolean(kp[1]));
                    } else {
                        editor.putString(kp[0], kp[1]);
                    }
                    editor.commit();
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
        }
        flush(pending);
        idle(500);
        show();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void flush(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getComponent() != null && intent.getAction() == null) {
            launch(intent);
        } else {
            app().sendBroadcast(intent);
        }
        idle(200);
    }

    private void launch(Intent intent) {
        if (clearTop(intent)) {
            return;
        }
        Activity top = top();
        if (top != null && !top.isFinishing()) {
            controller(top).pause();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such activity: " + intent.getComponent(), e);
        }
        stack.add(controller);
        controller.setup();
        if (top != null && !top.isFinishing()) {
            controller(top).stop();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP as a device does it: when the task holds an activity of the intent's
     * class, the activities above it finish; with FLAG_ACTIVITY_SINGLE_TOP it gets the intent in
     * onNewIntent, without it finishes too and a new one starts. Returns true when it was delivered.
     */
    private boolean clearTop(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        boolean single = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                boolean wasTop = i == stack.size() - 1;
                boolean resumed = true; // the top one is resumed, those below it are stopped
                while (stack.size() > (single ? i + 1 : i)) {
                    ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                    if (resumed) {
                        done.pause().stop();
                    }
                    done.destroy();
                    resumed = false;
                }
                if (!single) {
                    return false;
                }
                stack.get(i).newIntent(intent);
                if (!wasTop) {
                    stack.get(i).restart().start().resume().visible();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and lets background threads work for about ms milliseconds. */
    private void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            alarms();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Fires the alarms that are due, as the device's alarm service does. */
    private void alarms() {
        android.app.AlarmManager manager = (android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= (alarm.getType() <= android.app.AlarmManager.RTC ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime())
                    && alarm.operation != null) {
                manager.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    out.println("== alarm canceled");
                }
            }
        }
    }

    /** Starts the activities the app asked for and closes those that finished. */
    private void follow() {
        for (int guard = 0; guard < 20; guard++) {
            Activity top = top();
            Intent next = null;
            int requestCode = -1;
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
                if (forResult != null) {
                    next = forResult.intent;
                    requestCode = forResult.requestCode;
                }
            }
            if (next == null) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() == null && next.getPackage() == null) {
                if (launchedIntents.add(next)) out.println("== started outside the app: " + next.toUri(0)); // another app's
                // the device's settings screens for the app's overlay and exact alarms: the user allows them
                if ("android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(next.getAction())) {
                    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
                } else if ("android.settings.REQUEST_SCHEDULE_EXACT_ALARM".equals(next.getAction())) {
                    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
                }
                continue;
            }
            if (next != null && next.getComponent() != null && !launchedIntents.add(next)) {
                continue; // listed both for the activity and for the app: started once
            }
            if (next != null && next.getComponent() != null) {
                Intent launched = next;
                launch(launched);
                if (requestCode >= 0) {
                    stack.get(stack.size() - 1).get().getIntent().putExtra("host.requestCode", requestCode);
                }
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                ShadowActivity shadow = shadowOf(done.get());
                int code = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                Intent startedWith = done.get().getIntent();
                int request = startedWith.getIntExtra("host.requestCode", -1);
                done.pause().stop().destroy();
                Activity below = top();
                if (below != null) {
                    if (request >= 0) {
                        shadowOf(below).receiveResult(startedWith, code, data);
                    }
                    controller(below).restart().start().resume().visible();
                }
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            break;
        }
    }

    /** The windows of the top activity: its own and those of its dialogs. */
    private List<View> roots() {
        List<View> views = new ArrayList<>();
        Activity top = top();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown() && (top == null || activityOf(root) == top
                    || root == top.getWindow().getDecorView())) {
                views.add(root);
            }
        }
        // Stacked as a device stacks them: an activity's own window under its dialogs, even one shown before it was added
        views.sort(java.util.Comparator.comparingInt(root -> root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type
                == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : 1));
        return views;
    }

    private static Activity activityOf(View root) {
        android.content.Context context = root.getContext();
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View focusRoot() {
        List<View> views = roots();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private void key(String name, boolean longPress) {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key: " + name);
        }
        View root = focusRoot();
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0);
        if (root != null && !root.hasFocus()) {
            // A TV's window is not in touch mode: it gives a view the focus when nothing holds it
            root.restoreDefaultFocus();
        }
        if (root != null) {
            boolean handled = root.dispatchKeyEvent(down);
            if (longPress) {
                idle(600); // the key is held: a focused view's long-press timer fires, as on a device
                root.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
            }
            root.dispatchKeyEvent(up);
            if (!handled) {
                moveFocus(root, code);
            }
        } else if (top() != null) {
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
        idle(300);
    }

    /**
     * What the device's window does with an arrow key no view handled: the first one leaves touch
     * mode (the focus goes to the first view of the focused group), later ones move the focus.
     */
    private static void moveFocus(View root, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        if (direction != 0 && (focused == null || root.isInTouchMode())) {
            (focused == null ? root : focused).requestFocusFromTouch();
        } else if (direction != 0 && focused.focusSearch(direction) != null) {
            focused.focusSearch(direction).requestFocus(direction);
        }
    }

    private void click(String target) {
        View found = null;
        List<View> views = roots();
        for (int i = views.size() - 1; i >= 0 && found == null; i--) {
            found = find(views.get(i), target);
        }
        if (found == null) {
            throw new IllegalStateException("nothing to click: " + target);
        }
        lastClicked = found;
        View clickable = found;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        if (!clickable.performClick()) {
            clickable.requestFocus();
            clickable.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            clickable.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        idle(300);
    }

    private View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.startsWith("@id/") && view.getId() != View.NO_ID
                && target.substring(4).equals(idName(view))) {
            return view;
        }
        if (view instanceof TextView && target.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), target);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private void type(String text) {
        View root = focusRoot();
        View focused = root == null ? null : root.findFocus();
        EditText edit = focused instanceof EditText ? (EditText) focused
                : lastClicked instanceof EditText && lastClicked.isShown() ? (EditText) lastClicked
                : firstEdit(focused) != null ? firstEdit(focused) : firstEdit(root);
        if (edit == null) {
            throw new IllegalStateException("no text field to type into");
        }
        edit.requestFocus();
        edit.getText().insert(edit.getSelectionStart() < 0 ? edit.length() : edit.getSelectionStart(), text);
        idle(200);
    }

    /** The on-screen keyboard's action key (Next or Done) on the text field being typed into. */
    private void done() {
        View root = focusRoot();
        View focused = root == null ? null : root.findFocus();
        EditText edit = focused instanceof EditText ? (EditText) focused
                : lastClicked instanceof EditText && lastClicked.isShown() ? (EditText) lastClicked : firstEdit(root);
        if (edit == null) {
            throw new IllegalStateException("no text field to finish");
        }
        int action = edit.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        edit.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        // The action key may open the next field: typing goes on where the focus is
        lastClicked = null;
        idle(300);
    }

    private EditText firstEdit(View view) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText hit = firstEdit(group.getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints the visible texts of every window, with view ids, and saves a PNG of the screen. */
    private void show() throws Exception {
        Activity top = top();
        out.println("== screen: " + (top == null ? "(no activity)" : top.getClass().getName()));
        List<View> views = roots();
        int width = 1;
        int height = 1;
        for (View root : views) {
            width = Math.max(width, root.getWidth());
            height = Math.max(height, root.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : views) {
            dump(root, root.isFocused() || root.hasFocus() ? "* " : "  ");
            canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            out.println("== last toast:" + toastText(toast.getView()));
        }
        String path = System.getProperty("start.out", "");
        File png = new File(path.isEmpty() ? "screen.png" : path);
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("== saved " + png.getAbsolutePath());
    }

    private static String toastText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = view instanceof TextView && ((TextView) view).length() > 0 ? " " + ((TextView) view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += toastText(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private void dump(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || view instanceof EditText) {
                String id = view.getId() == View.NO_ID ? null : idName(view);
                out.println(indent + (view.isFocused() ? "[focused] " : "")
                        + (id == null ? "" : "@id/" + id + " ") + (view instanceof EditText ? "(edit) " : "")
                        + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof android.webkit.WebView) {
            ShadowPageWebView page = Shadow.extract(view);
            String id = view.getId() == View.NO_ID ? null : idName(view);
            out.println(indent + (id == null ? "" : "@id/" + id + " ") + "(web) " + page.getLastLoadedUrl() + " " + page.getPageText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }
}
