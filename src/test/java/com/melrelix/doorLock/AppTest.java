/*
 * Base class for the app's Robolectric tests. freshStart undoes what earlier tests left in static
 * fields, and the helpers drive the UI the way a user would, advancing the main looper after each
 * step so delayed work runs. Singletons are reset by reflection on their private static fields, so
 * renaming one of those fields makes every test fail in setup. Subclasses create StandInLock
 * objects with lock, seed the database with storeLock, then start MainActivity and follow each
 * screen it opens with next.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrelix.doorLock.bluetooth.BaseBleManager;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.connection.LockConnectionManager;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.db.manager.UnlockRecordManager;
import com.melrelix.doorLock.util.PermissionHelper;
import com.melrelix.doorLock.util.ToastUtils;
import com.melrelix.doorLock.view.activity.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInLock;

/**
 * Starts each test as a fresh app start: the singletons that live on in Robolectric's sandbox
 * are reset, Bluetooth LE is on and location permission granted (tests that need otherwise
 * change it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void freshStart() throws Exception {
        // Each of these classes keeps its singleton in a field named "instance"; setting it to
        // null makes the next getInstance build a fresh object.
        for (Class<?> type : new Class<?>[]{MLockBLEManager.class, BaseBleManager.class, LockEntityManager.class,
                LockTempPswManager.class, UnlockRecordManager.class, PermissionHelper.class}) {
            setStatic(type, "instance", null);
        }
        // gatts is static on BaseBleManager and outlives the reset instance, so its entries are
        // cleared separately.
        BaseBleManager.gatts.clear();
        setStatic(ToastUtils.class, "toast", null);
        // Nulling EventBus's default instance drops subscribers that earlier tests' activities
        // registered.
        setStatic(EventBus.class, "defaultInstance", null);
        // Puts the static command state back to the same starting values that MLockModuleOperate's
        // field initialisers give.
        LockConnectionManager.currentNotifyType = null;
        MLockModuleOperate.lockOperateType = "";
        MLockModuleOperate.sUnlockType = "H";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The LE feature plus an enabled adapter make BluetoothStateChecker report BLUETOOTH_ON.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Works only on static fields, since the target is null; it throws if the class has no field
     * by that name.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks due within the given time, so postDelayed work fires without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static StandInLock lock(String name, String mac, String bindPassword) {
        // Every lock gets the same fixed extra arguments, with both lists empty.
        return new StandInLock(name, mac, bindPassword, 80, "V1.0.2",
                Collections.<StandInLock.Record>emptyList(), Collections.<String>emptyList());
    }

    protected static void storeLock(String name, String mac, String bindPassword) {
        // Writes a bound lock straight to the database, as if it had been bound in an earlier run.
        LockEntity entity = new LockEntity();
        entity.setLockName(name);
        entity.setMacAddress(mac);
        entity.setBindPsw(bindPassword);
        entity.setIsBinded(true);
        LockEntityManager.getInstance().saveOrUpdate(entity);
    }

    /** The launcher activity, started and given time for its delayed scan and list load. */
    protected static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        return controller.get();
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent from the shadow's queue of started activities, so each call
        // consumes one; the class-name assert fails at once when a different screen opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1500);
        return activity;
    }

    protected static void clickRow(RecyclerView list, int position) {
        // The row must be laid out, because a holder for an off-screen position is null and the
        // click then throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1000);
    }

    /** Types into the input dialog shown last and presses its OK button. */
    protected static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog was already dismissed.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(text);
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idle(1000);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every shown text under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Any view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // TextView subclasses such as Button and EditText count too, and a view group is both
        // checked and walked in child order.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static List<String> texts(Activity activity) {
        // Starts from the activity's decor view, so dialogs in their own windows are not included.
        return texts(activity.getWindow().getDecorView());
    }
}
