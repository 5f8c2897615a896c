/*
 * Helpers that start the app as an install and launch would, used by DorrinexActivityTest, plus a
 * runnable test, start, that chains them. It grants the manifest's permissions, starts the app and
 * a ParseBackend at the manifest's server URL, launches the activity and waits for AppOpened.
 * install must run before appMetaData or startBackend, since the first getApplication call is what
 * creates the application.
 */
package com.dorrinex.library;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import parsebackend.ParseBackend;

/**
 * The start: does Android's part of starting the game, and no more, in the manifest's own
 * application, with the Parse backend stand-in listening where the manifest points Parse.
 * Run: mvn -q test -Dtest=Launcher [-Duri=purplz2://open?ref=mail]
 * The application starts lazily, on first use, so that the install comes before it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launcher {

	/** Grants the permissions that the manifest requests, as an install does, before the app starts. */
	static void install() throws Exception {
		// The path is relative to the working directory, so the manifest is found only when this
		// runs from the module root.
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
		NodeList requested = manifest.getElementsByTagName("uses-permission");
		for (int i = 0; i < requested.getLength(); i++) {
			// Each uses-permission's android:name is granted to the manifest root's package
			// attribute; a manifest with no such element grants nothing.
			ShadowInstrumentation.getInstrumentation().getUiAutomation().grantRuntimePermission(
					manifest.getAttribute("package"), ((Element) requested.item(i)).getAttribute("android:name"));
		}
	}

	/** Starts the app, if not yet started, and returns its manifest meta-data. */
	static Bundle appMetaData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without GET_META_DATA the returned metaData would be null.
		return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
	}

	/** Starts the app, and the Parse backend stand-in where the manifest's server setting points. */
	static ParseBackend startBackend() throws Exception {
		return new ParseBackend(appMetaData().getString("com.parse.SERVER_URL"));
	}

	/** Builds the activity from a VIEW intent with the URI, else a MAIN one, through create, start and resume. */
	static void launch(String uri) {
		Intent intent = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(DorrinexActivity.class, intent).create().start().resume();
	}

	@Test
	public void start() throws Exception {
		install();
		ParseBackend backend = startBackend();
		try {
			// With no -Duri property the value is null, so this does a plain launcher start.
			launch(System.getProperty("uri"));
			ParseBackend.Event opened = backend.await("AppOpened", 10000);
			assertNotNull("AppOpened did not reach the Parse backend stand-in within 10 s", opened);
			System.out.println("Parse backend received " + opened);
		} finally {
			// The backend is stopped in finally so its port is freed even when the assertion
			// fails.
			backend.stop();
		}
	}
}
