package nl.talrimex.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Starts the app as its launcher does, in Robolectric, and replays the user's actions given in the
 * property "actions", separated by ";": "tap:ID-OR-TEXT", "row:N" (tap a row), "long:N:ENTRY"
 * (long-press a row and pick a context menu entry), "menu:ID-OR-TITLE", "back", "wait:MILLIS",
 * "allow" and "deny" (answer the last permission request). After each step it prints the screen's
 * views with their texts, the toasts it showed and the default sounds it changed, and saves a
 * screenshot in target/screens. It does the system's part for the services the app starts and
 * binds, and for the screens' lifecycle: a covered screen is paused and stopped, and comes back
 * when the one above it finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  private final SystemServices system = new SystemServices();
  private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
  /**
   * Numbers the printed steps and the screenshot files.
   */
  private int step;
  /**
   * How many toasts have been printed, so each step prints only new ones.
   */
  private int toasts;
  /**
   * Null until the first step, so the starting sounds are recorded but not printed.
   */
  private String sounds;
  /**
   * The request already answered, so the same request is never answered twice.
   */
  private ShadowActivity.PermissionsRequest answered;

  /** Sets up the host as a device has it: storage mounted and the player told how long tracks are. */
  static SystemServices startHost(SystemServices system) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source reports a length of 30000 ms and becomes ready after 100 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
    system.bindable(AudioService.class, "nl.talrimex.apps.audio.action.START", "nl.talrimex.apps.audio.action.PLAY");
    system.bindable(AudioCacheService.class, "nl.talrimex.apps.AudioCache.action.START");
    return system;
  }

  static Activity launch(SystemServices system) throws Exception {
    return launchScreen(system).get();
  }

  /** Opens the screen the launcher intent names. */
  private static ActivityController<? extends Activity> launchScreen(SystemServices system) throws Exception {
    return open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.talrimex.apps"), system);
  }

  /** Creates, starts and resumes the screen the intent names. */
  private static ActivityController<? extends Activity> open(Intent intent, SystemServices system) throws Exception {
    // setup() runs create, start and resume. The named class must be an Activity.
    ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    system.settle();
    return screen;
  }

  @Test
  public void run() throws Exception {
    screens.push(launchScreen(startHost(system)));
    show("start");
    // An unset property gives one empty action, and the check below skips empty ones.
    for (String action : System.getProperty("actions", "").split(";")) {
      if (action.trim().length() > 0) {
        perform(action.trim());
        settle();
        show(action.trim());
      }
    }
  }

  /** Lets the app settle, the services' own threads included, as a user waits for a step's result. */
  private void settle() throws Exception {
    system.settle();
    // Idles each other live looper, such as the services' handler threads. Dead threads are
    // skipped.
    for (android.os.Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
      if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    // Settles again, since the background loopers may have posted work back to the main thread.
    system.settle();
  }

  /**
   * Robolectric prepares a managed dialog only when it first makes it, where Android prepares it at
   * each showDialog: a dismissed dialog is forgotten, so that the next show prepares it again.
   */
  static void forgetDismissedDialogs(Activity activity) {
    // Reads Robolectric's private "dialogForId" field by reflection.
    java.util.Map<Integer, Dialog> dialogs = org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
    dialogs.values().removeIf(dialog -> !dialog.isShowing());
  }

  private void perform(String action) throws Exception {
    Activity activity = screens.peek().get();
    forgetDismissedDialogs(activity);
    // The limit of 3 keeps colons in the menu entry: "long:2:Set as: alarm" picks "Set as: alarm".
    // Names for tap and menu end at a second colon.
    String[] parts = action.split(":", 3);
    switch (parts[0]) {
      case "tap":
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, then the screen. A name found in neither throws
        // NullPointerException.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), parts[1]) : null;
        (view != null ? view : find(activity.getWindow().getDecorView(), parts[1])).performClick();
        break;
      case "row":
        // Only rows the list has bound can be used; any other position throws
        // NullPointerException.
        row(activity, Integer.parseInt(parts[1])).performClick();
        break;
      case "long":
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, Integer.parseInt(parts[1])).createContextMenu(menu);
        activity.onContextItemSelected(item(menu, parts[2]));
        break;
      case "menu":
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        activity.onOptionsItemSelected(item(options, parts[1]));
        break;
      case "back":
        activity.onBackPressed();
        // A back press that does not finish the screen leaves the stack as it is.
        if (activity.isFinishing()) {
          screens.pop().pause().stop().destroy();
          if (!screens.isEmpty()) {
            screens.peek().restart().resume();
          }
        }
        break;
      case "allow":
      case "deny":
        // As the system's dialog does: the permissions are granted or left ungranted, so that they
        // can be asked for again, and the answer goes back to the screen, which may ask again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow keeps returning the last request, so the same object means no new request was
        // made.
        if (request == null || request == answered) {
          throw new IllegalArgumentException("No permission request to answer");
        }
        answered = request;
        // A new int array is all zeros, which is PERMISSION_GRANTED, so allow needs no fill.
        int[] results = new int[request.requestedPermissions.length];
        if (parts[0].equals("allow")) {
          shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
          Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is hidden, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
          ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        break;
      case "wait":
        system.settle();
        // Moves the main looper's clock forward by the given time, running whatever falls due.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(Long.parseLong(parts[1]), java.util.concurrent.TimeUnit.MILLISECONDS);
        break;
      default:
        throw new IllegalArgumentException("Unknown action " + action);
    }
    // A screen of the app that is started comes to the front, over the paused and stopped one;
    // other apps' intents are shown.
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Only one started activity is taken per action. An intent with a component opens that screen.
    if (next != null && next.getComponent() != null) {
      ActivityController<? extends Activity> covered = screens.peek().pause();
      screens.push(open(next, system));
      // As on a device, the covered screen is paused before the new one opens and stopped after
      // it.
      covered.stop();
    } else if (next != null) {
      System.out.println("  started: " + next.getAction() + " " + next.getExtras());
    }
  }

  static View row(Activity activity, int position) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  static MenuItem item(Menu menu, String name) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // The entry matches by its title or its id's name. An entry is checked before its submenu,
      // and the first match wins.
      if (name.equals(String.valueOf(item.getTitle())) || name.equals(idName(item.getItemId()))) {
        return item;
      }
      if (item.hasSubMenu()) {
        try {
          // A miss in the submenu throws, and is caught so the search goes on.
          return item(item.getSubMenu(), name);
        } catch (IllegalArgumentException notThere) {
          // look on
        }
      }
    }
    throw new IllegalArgumentException("No menu entry " + name);
  }

  static View find(View view, String name) {
    // The view matches by its id's name or its exact text. The search is depth-first, and the
    // first match wins.
    if (name.equals(idName(view.getId())) || (view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText())))) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static String idName(int id) {
    try {
      // NO_ID and ids without a resource name give "", which matches nothing and prints no id.
      return id > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : "";
    } catch (RuntimeException e) {
      return "";
    }
  }

  private void show(String action) throws Exception {
    step++;
    Activity activity = screens.peek().get();
    System.out.println("== " + step + ". " + action + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
    print(activity.getWindow().getDecorView(), "  ");
    save(activity.getWindow().getDecorView(), "step-" + step);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog:");
      print(dialog.getWindow().getDecorView(), "    ");
      save(dialog.getWindow().getDecorView(), "step-" + step + "-dialog");
    }
    // If several toasts showed in one step, only the latest is printed.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }
    String now = sound("ringtone", RingtoneManager.TYPE_RINGTONE) + sound("notification", RingtoneManager.TYPE_NOTIFICATION)
      + sound("alarm", RingtoneManager.TYPE_ALARM);
    // Sounds are printed only when one of them has changed since the last step.
    if (sounds != null && !sounds.equals(now)) {
      System.out.print(now);
    }
    sounds = now;
  }

  /** The device's default sound of this type, by its title in MediaStore. */
  private static String sound(String name, int type) {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
    // The text is "null" when no default is set. It stays the URI when MediaStore has no row for
    // it.
    String title = String.valueOf(uri);
    if (uri != null) {
      try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
        title = row != null && row.moveToFirst() ? row.getString(0) : title;
      }
    }
    return "  " + name + ": " + title + "\n";
  }

  private static void print(View view, String indent) {
    // Invisible and gone views are skipped, together with their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = idName(view.getId());
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    if (id.length() > 0 || text.length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + (id.length() > 0 ? " #" + id : "") + text);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Children of views with neither id nor text keep the same indent.
        print(((ViewGroup) view).getChildAt(i), id.length() > 0 || text.length() > 0 ? indent + "  " : indent);
      }
    }
  }

  private static void save(View view, String name) throws Exception {
    // Views that have not been laid out are not saved; a bitmap cannot have a zero size.
    if (view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
