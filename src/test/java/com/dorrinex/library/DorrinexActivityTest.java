/*
 * Runs DorrinexActivity under Robolectric through Launcher and checks two things: the
 * UnitySendMessage lines the UnityPlayer stub prints, and the AppOpened event the ParseBackend
 * stub records. Before each test the manifest's permissions are granted and a fresh backend is
 * started at the manifest's server URL. After each test the backend is stopped and Parse is reset,
 * so the next test starts a new application with Parse not yet initialized.
 */
package com.dorrinex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import parsebackend.ParseBackend;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DorrinexActivityTest {

	/**
	 * There is one backend per test, and stopping it in stopApp frees its port so the next test's
	 * backend can bind it.
	 */
	private ParseBackend backend;

	@Before
	public void startApp() throws Exception {
		Launcher.install();
		backend = Launcher.startBackend();
	}

	@After
	public void stopApp() {
		backend.stop();
		ParseReset.reset();
	}

	/** Launches as the launcher does; returns what the Unity stand-in printed. */
	private static String unityMessages(String uri) {
		// The old stream is kept and restored in finally, so a launch that throws still leaves
		// System.out as it was for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Launcher.launch(uri);
		} finally {
			System.setOut(out);
		}
		StringBuilder messages = new StringBuilder();
		for (String line : printed.toString().split("\n")) {
			// Only the Unity stub's lines are kept, so the backend's printed events and other
			// output don't count; when none are kept the result is the empty string.
			if (line.startsWith("UnitySendMessage ")) {
				messages.append(line).append('\n');
			}
		}
		return messages.toString();
	}

	private static void setProjectMainClassName(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = app.getPackageManager().getActivityInfo(
				new ComponentName(app, DorrinexActivity.class), PackageManager.GET_META_DATA);
		// A fresh Bundle replaces any meta-data the activity had, and addOrUpdateActivity
		// registers it so the next activity built reads the new name.
		info.metaData = new Bundle();
		info.metaData.putString("projectMainClassName", name);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
	}

	@Test
	public void plainLaunchSendsNoUnityMessage() {
		assertEquals("", unityMessages(null));
	}

	@Test
	public void deepLinkSendsSchemeHostAndQueryToMain() {
		assertEquals("UnitySendMessage Main OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\",\"query\":\"ref=mail\"}\n",
				unityMessages("purplz2://open?ref=mail"));
	}

	@Test
	public void launchReportsAppOpenedToParseWithTheManifestsApplicationId() throws Exception {
		Launcher.launch(null);
		// The event reaches the backend over HTTP, so the test blocks for up to 10000 ms instead
		// of checking at once.
		ParseBackend.Event opened = backend.await("AppOpened", 10000);
		assertNotNull("AppOpened did not reach the Parse backend stand-in", opened);
		assertEquals(Launcher.appMetaData().getString("com.parse.APPLICATION_ID"), opened.applicationId);
	}

	@Test
	public void queryIsTheEncodedQueryElseTheFragmentAndANullValueDropsItsKey() {
		// With a query present, the query is passed still percent-encoded and the fragment is
		// ignored. With only a fragment, the fragment is used. With neither, the query key is left
		// out.
		assertEquals("UnitySendMessage Main OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\",\"query\":\"ref=a%20b\"}\n",
				unityMessages("purplz2://open?ref=a%20b#push"));
		assertEquals("UnitySendMessage Main OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\",\"query\":\"ref=push\"}\n",
				unityMessages("purplz2://open#ref=push"));
		assertEquals("UnitySendMessage Main OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\"}\n",
				unityMessages("purplz2://open"));
	}

	@Test
	public void metaDataNamesTheUnityObjectAndAnEmptyOneFallsBackToMain() throws Exception {
		setProjectMainClassName("GameRoot");
		assertEquals("UnitySendMessage GameRoot OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\",\"query\":\"ref=mail\"}\n",
				unityMessages("purplz2://open?ref=mail"));
		setProjectMainClassName("");
		assertEquals("UnitySendMessage Main OnTrackingRetrieved {\"scheme\":\"purplz2\",\"host\":\"open\",\"query\":\"ref=mail\"}\n",
				unityMessages("purplz2://open?ref=mail"));
	}
}
