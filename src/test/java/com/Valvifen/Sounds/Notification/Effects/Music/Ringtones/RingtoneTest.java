/*
 * Robolectric tests for the context menu entries that make a listed track the default ringtone,
 * notification sound or alarm sound. Each test launches the activity, long-presses a row to build
 * its menu, selects an entry by title, and settles the host so that queued work finishes before
 * the defaults are read back from RingtoneManager. The setup grants the write-settings app op and
 * storage permission and records the service's result broadcasts. Single tests then take these
 * away to walk through the permission dialogs, the refusals and the toast checks.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingtoneTest extends AppTestBase {
	/**
	 * Each test sets this after launch. Every helper reads it, so it must be set before choose or
	 * contextMenu is called.
	 */
	private Audio464474 activity;

	@Before
	public void allow() {
		// The default for each test is full access, so the plain path sets the sound without any
		// dialogs.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		record(PREFIX + "SetRingtoneService.RINGTONE_SET", PREFIX + "SetRingtoneService.ERROR");
	}

	/**
	 * Sets the WRITE_SETTINGS app op for this app's own uid and package. That mode decides whether
	 * selecting an entry first asks for the settings permission.
	 */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	// Long-presses a row and returns its context menu.
	private ContextMenuBuilder contextMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(index).createContextMenu(menu);
		return menu;
	}

	/**
	 * Matches titles exactly and returns null when no entry has the title. The toast test relies
	 * on this null to prove that the ringtone entry is hidden.
	 */
	private MenuItem entry(ContextMenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int index, String title) {
		activity.onContextItemSelected(entry(contextMenu(index), title));
		// Settling after selection lets the copy and the write of the default finish before any
		// assertion runs.
		host.settle();
	}

	private Uri defaultUri(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	// Each entry makes the copied track the default of its type.
	@Test
	public void eachEntrySetsTheDefaultSound() throws Exception {
		// Rows 0, 1 and 2 each go to a different sound type, so each default should point at its
		// own copy.
		activity = launch().get();
		choose(0, "Set as ringtone");
		choose(1, "Set as notification sound");
		choose(2, "Set as alarm sound");
		Uri ringtone = defaultUri(RingtoneManager.TYPE_RINGTONE);
		Uri notification = defaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Uri alarm = defaultUri(RingtoneManager.TYPE_ALARM);
		assertNotNull(ringtone);
		// The three URIs must differ, which shows that each entry made its own copy rather than
		// reusing one.
		assertTrue(!ringtone.equals(notification) && !notification.equals(alarm));
		// Each entry sends one broadcast. The third one belongs to the alarm, and its URI extra
		// must equal the new default alarm URI.
		assertEquals(3, broadcasts.size());
		assertEquals(alarm.toString(), broadcasts.get(2).getStringExtra(PREFIX + "SetRingtoneService.URI"));
		try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			// Reading the copied alarm back through the content resolver must give text 16044
			// characters long, which checks that the whole track was copied.
			assertEquals(16044, TrackInfoTask.readText(copy).length());
		}
	}

	/**
	 * With both permissions missing, the settings dialog comes first. Its positive button starts
	 * the system write-settings screen for a result.
	 */
	@Test
	public void writeSettingsAndStoragePermissionComeFirst() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = launch().get();
		choose(1, "Set as alarm sound");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The settings screen returns with request code 50 once the app op is allowed. This must
		// lead to the storage permission request next.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Until storage is granted, no alarm default may be written.
		assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
		// The grant arrives with request code 3. Only after it, and a settle, does the alarm
		// default appear.
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertNotNull(defaultUri(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusedRequestsSetNothing() {
		activity = launch().get();
		// The app op is revoked after launch, so the check happens when the entry is selected and
		// not at startup.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(0, "Set as notification sound");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		// A RESULT_OK return while the app op is still errored must not set anything either.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, "Set as notification sound");
		// An empty permissions array with a denial is the second refusal, and it too must leave
		// the notification default unset.
		activity.onRequestPermissionsResult(2, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		host.settle();
		assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void checksShowTheirToasts() throws Exception {
		// The second track is a stream at a local address, which gives the live-stream check a
		// track to reject.
		savePlaylist(new String[] {"low_tone.wav", "http://127.0.0.1:9/;stream"}, new String[] {"Low", "Radio"},
				new String[] {"file", "stream"});
		activity = launch().get();
		choose(1, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// Removing external storage must stop row 0 with its own toast. Storage is then mounted
		// again for the ringtone steps that follow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, "Set as alarm sound");
		assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// This menu is built while the device still counts as a phone, so it still holds the
		// ringtone entry after the phone type changes.
		ContextMenuBuilder menu = contextMenu(0);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// A menu built after the change to PHONE_TYPE_NONE leaves out the ringtone entry.
		assertNull(entry(contextMenu(0), "Set as ringtone"));
		// Selecting the stale entry must still be caught when it is selected: the test expects a
		// toast and no ringtone default.
		activity.onContextItemSelected(entry(menu, "Set as ringtone"));
		assertEquals("This device can't set a ringtone", ShadowToast.getTextOfLatestToast());
		host.settle();
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
	}
}
