package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.db.manager.UnlockRecordManager;
import com.melrelix.doorLock.view.activity.DeviceInfoActivity;
import com.melrelix.doorLock.view.activity.LockDetailActivity;
import com.melrelix.doorLock.view.activity.MainActivity;
import com.melrelix.doorLock.view.activity.RemoteUnlockActivity;
import com.melrelix.doorLock.view.activity.UnlockRecordListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInLock;

public class LockDetailTest extends AppTest {

    /**
     * Set by openDetail; the tests read and change it afterwards.
     */
    private StandInLock lock;
    private MainActivity main;

    /** A stored lock in range, connected, and its detail screen opened from the list. */
    private LockDetailActivity openDetail(StandInLock.Record... records) {
        storeLock("Front door", MAC, "123456");
        lock = new StandInLock("Front door", MAC, "123456", 80, "V1.0.2", Arrays.asList(records),
                Collections.<String>emptyList());
        main = startMain();
        clickRow((RecyclerView) main.findViewById(R.id.rv_content_list), 0);
        return next(main, LockDetailActivity.class);
    }

    /**
     * Clicks a row on the detail screen and returns the activity that click started, typed as the
     * requested screen.
     */
    private <T extends Activity> T openRow(LockDetailActivity detail, int row, Class<T> screen) {
        detail.findViewById(row).performClick();
        return next(detail, screen);
    }

    /**
     * Compares icons by the drawable resource their background was created from, so tests can
     * match R.drawable ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void iconOpensAClosedLockAndClosesAnOpenOne() {
        LockDetailActivity detail = openDetail();
        ImageView icon = detail.findViewById(R.id.imageView);
        assertEquals("电量：80%", ((TextView) detail.findViewById(R.id.tv_lock_detail_conn_battery)).getText().toString());
        assertEquals("已连接", ((TextView) detail.findViewById(R.id.tv_lock_detail_conn_state)).getText().toString());
        // Before any click, a connected lock shows R.drawable.open, with battery and state texts
        // filled in.
        assertEquals(R.drawable.open, icon(icon));

        icon.performClick();
        // 1 s lets the command reach the lock and its answer come back before the toast is
        // checked.
        idle(1000);
        assertEquals(detail.getString(R.string.open_lock_success), toast());
        assertEquals(R.drawable.unlock_connect, icon(icon));
        assertTrue(lock.isOpen());
        // Opening adds a record with user type "H" at the front of the lock's records.
        assertEquals("H", lock.getRecords().get(0).userType);

        icon.performClick();
        idle(1000);
        assertEquals(detail.getString(R.string.close_lock_success), toast());
        assertEquals(R.drawable.open, icon(icon));
        assertFalse(lock.isOpen());
    }

    @Test
    public void refusedOrDisconnectedLockIsNotOperated() {
        LockDetailActivity detail = openDetail();
        ImageView icon = detail.findViewById(R.id.imageView);
        // The lock's password is changed without the app knowing, so the stored "123456" is
        // refused: opening fails and unbinding fails, leaving the info screen open.
        lock.resetBindPassword("999999");
        icon.performClick();
        idle(1000);
        assertEquals(detail.getString(R.string.open_lock_fail), toast());
        assertFalse(lock.isOpen());
        DeviceInfoActivity info = openRow(detail, R.id.rl_lock_detail_info, DeviceInfoActivity.class);
        info.findViewById(R.id.btn_unbind_device).performClick();
        idle(1000);
        assertEquals(info.getString(R.string.unbind_failure), toast());
        assertFalse(info.isFinishing());

        // Once the lock leaves range, the state text and icon change and both actions are turned
        // down with toasts; the lock's password staying "999999" shows nothing reached it.
        lock.leaveRange();
        idle(1000);
        assertEquals("断开", ((TextView) detail.findViewById(R.id.tv_lock_detail_conn_state)).getText().toString());
        assertEquals(R.drawable.close, icon(icon));
        icon.performClick();
        assertEquals(detail.getString(R.string.lock_disconnect_text), toast());
        info.findViewById(R.id.btn_unbind_device).performClick();
        assertEquals(info.getString(R.string.device_not_conn), toast());
        assertEquals("999999", lock.getBindPassword());
    }

    @Test
    public void newRecordsComeFromTheLockAndAreStored() {
        LockDetailActivity detail = openDetail(new StandInLock.Record("K", 1700000000000L),
                new StandInLock.Record("H", 1700000060000L));
        detail.findViewById(R.id.rl_lock_detail_record).performClick();
        // Only create() is run so an observer can be registered on the adapter before start and
        // resume begin fetching records.
        ActivityController<UnlockRecordListActivity> controller = Robolectric.buildActivity(
                UnlockRecordListActivity.class, shadowOf(detail).getNextStartedActivity()).create();
        UnlockRecordListActivity records = controller.get();
        final List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) records.findViewById(R.id.rv_content_list)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        inserted.add(positionStart);
                    }
                });
        controller.start().resume().visible();
        idle(1500);
        // Two separate inserts are expected, at positions 0 and 1, one for each record.
        assertEquals(Arrays.asList(0, 1), inserted);
        List<String> shown = texts(records.findViewById(R.id.rv_content_list));
        // Index 0 is the first record's type label ("K") and index 3 the second's ("H"), so each
        // row adds three texts.
        assertEquals(records.getString(R.string.key_unlock), shown.get(0));
        assertEquals(records.getString(R.string.bluetooth_unlock), shown.get(3));
        // Both records are stored for MAC.
        assertEquals(2, UnlockRecordManager.getInstance().queryByMacAddress(MAC).size());

        // asked again, the lock has nothing newer: the stored ones stay, nothing is added
        records = openRow(detail, R.id.rl_lock_detail_record, UnlockRecordListActivity.class);
        assertEquals(shown, texts(records.findViewById(R.id.rv_content_list)));
        // The last dialog the screen showed must be closed once the fetch settles.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, UnlockRecordManager.getInstance().queryByMacAddress(MAC).size());
    }

    @Test
    public void lockWithoutRecordsShowsTheEmptyView() {
        // With no records, the status view's only text is the empty-data text, and its dialog is
        // closed.
        UnlockRecordListActivity records = openRow(openDetail(), R.id.rl_lock_detail_record, UnlockRecordListActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singletonList(records.getString(R.string.empty_data)),
                texts(records.findViewById(R.id.msc_unlock_record)));
    }

    @Test
    public void temporaryKeyIsShownOnceThenGone() {
        LockDetailActivity detail = openDetail();
        RemoteUnlockActivity key = openRow(detail, R.id.rl_lock_detail_long, RemoteUnlockActivity.class);
        String shown = ((TextView) key.findViewById(R.id.tv_temp_key)).getText().toString();
        // The key shown must be one of the passwords the lock received.
        assertTrue(lock.getTempPasswords().contains(shown));
        // With the stored passwords for MAC deleted, the second open finds none, shows a toast and
        // finishes.
        LockTempPswManager.getInstance().deleteByMacAddress(MAC);
        key = openRow(detail, R.id.rl_lock_detail_long, RemoteUnlockActivity.class);
        assertEquals(key.getString(R.string.temp_password_empty), toast());
        assertTrue(key.isFinishing());
    }

    @Test
    public void renameOfUpTo18CharactersReachesTitleListAndDatabase() {
        LockDetailActivity detail = openDetail();
        DeviceInfoActivity info = openRow(detail, R.id.rl_lock_detail_info, DeviceInfoActivity.class);
        assertEquals("V1.0.2", ((TextView) info.findViewById(R.id.tv_firmware_version)).getText().toString());
        info.findViewById(R.id.iv_device_name_change).performClick();
        enter("Back door");
        // The new name must reach the detail title, the main list and the database.
        assertEquals("Back door", detail.getSupportActionBar().getTitle());
        assertEquals("Back door", texts(main.findViewById(R.id.rv_content_list)).get(0));
        assertEquals("Back door", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getLockName());

        info.findViewById(R.id.iv_device_name_change).performClick();
        // An empty name is ignored and the stored name stays "Back door".
        enter("");
        assertEquals("Back door", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getLockName());
        info.findViewById(R.id.iv_device_name_change).performClick();
        // A 21-character name is cut to its first 18 characters.
        enter("A very long door name");
        assertEquals("A very long door n", detail.getSupportActionBar().getTitle());
    }

    @Test
    public void unbindClearsTheLockListAndDatabaseAndClosesBothScreens() {
        LockDetailActivity detail = openDetail();
        DeviceInfoActivity info = openRow(detail, R.id.rl_lock_detail_info, DeviceInfoActivity.class);
        info.findViewById(R.id.btn_unbind_device).performClick();
        idle(1000);
        assertEquals(info.getString(R.string.unbind_success), toast());
        assertTrue(info.isFinishing());
        // The info screen's result code is handed to the detail screen through receiveResult,
        // which then must finish too.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(info).getResultCode(), null);
        assertTrue(detail.isFinishing());
        // Unbinding clears the lock's bind password, its database row and its entry in the main
        // list.
        assertEquals(null, lock.getBindPassword());
        assertTrue(LockEntityManager.getInstance().queryByMacAddress(MAC).isEmpty());
        assertFalse(texts(main.findViewById(R.id.rv_content_list)).contains("Front door"));
    }
}
