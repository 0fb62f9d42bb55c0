/*
 * Checks the plug-in service through its binder, as a host would call it, under Robolectric: each
 * test builds a fresh service with bind() and calls the returned TonePlugin proxy directly. The
 * tests cover the identity strings, the icon sizes, and that the sound-index and quick-lookup
 * arrays invert each other. They also check that initPlugin copies every listed asset into the
 * given folder, adds a .nomedia file, calls back once, and leaves files that already exist.
 */
package com.fendavo.keyboards.stringensemble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.gamestar.pianoperfect.plugin.aidl.IClientCallback;
import com.gamestar.pianoperfect.plugin.aidl.TonePlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginServiceTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance for each test method, so this count starts at zero in every
	 * test.
	 */
	private int mFinished;

	/**
	 * onBind gets a null Intent, and asInterface wraps the returned binder so the tests use the
	 * same interface a host would.
	 */
	private TonePlugin bind() {
		KeyboardPluginService service = Robolectric.buildService(
				KeyboardPluginService.class).create().get();
		return TonePlugin.Stub.asInterface(service.onBind(null));
	}

	@Test
	public void identifiesItself() throws Exception {
		TonePlugin plugin = bind();
		assertEquals("keyboard", plugin.getInstrumentType());
		assertEquals("String Ensemble", plugin.getToneName());
		assertEquals(48, plugin.getTone());
		assertEquals("com.fendavo.keyboards.stringensemble",
				plugin.obtainPackageName());
	}

	@Test
	public void decodesBothIcons() throws Exception {
		TonePlugin plugin = bind();
		for (Bitmap icon : new Bitmap[] { plugin.getMenuItemIcon(),
				plugin.getToolbarIcon() }) {
			assertEquals(48, icon.getWidth());
			assertEquals(48, icon.getHeight());
		}
	}

	@Test
	public void mapsEachSoundToItsKey() throws Exception {
		TonePlugin plugin = bind();
		int[] index = plugin.getKeyboardSoundsIndexArray();
		int[] quick = plugin.getKeyboardQuickArrayForChoosedIndexArray();
		assertEquals(26, plugin.getToneFileNameArray().length);
		assertEquals(26, index.length);
		assertEquals(88, quick.length);
		// Each sound's key must fall inside the 88-entry quick array, and the quick array must
		// lead back to that sound. For example, if index[3] were 40, then quick[40] must be 3.
		for (int i = 0; i < index.length; i++) {
			assertTrue(index[i] >= 0 && index[i] < 88);
			assertEquals(i, quick[index[i]]);
		}
	}

	@Test
	public void installsSoundsAndCallsBack() throws Exception {
		TonePlugin plugin = bind();
		plugin.registerCallBack(new IClientCallback.Stub() {
			@Override
			public void pluginInitFinished() {
				mFinished++;
			}
		});
		File folder = new File(mTemp.getRoot(), "sounds");
		plugin.initPlugin(folder.getPath());
		// The check runs straight after initPlugin returns, so the callback must already have
		// fired, and fired only once.
		assertEquals(1, mFinished);
		assertTrue(new File(folder, ".nomedia").exists());
		for (String name : plugin.getToneFileNameArray()) {
			// The asset path is relative to the working directory, so this test must run from the
			// module root.
			File asset = new File("src/main/assets", name);
			assertArrayEquals(name, Files.readAllBytes(asset.toPath()),
					Files.readAllBytes(new File(folder, name).toPath()));
		}
	}

	@Test
	public void keepsSoundsAlreadyThereAndNeedsNoCallback() throws Exception {
		// The test writes a one-byte file under one of the sound names before installing.
		// initPlugin must keep those bytes and still add the other files. It registers no
		// callback, so initPlugin must also work without one.
		File kept = new File(mTemp.getRoot(), "1c.ogg");
		Files.write(kept.toPath(), new byte[] { 1 });
		bind().initPlugin(mTemp.getRoot().getPath());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(kept.toPath()));
		assertTrue(new File(mTemp.getRoot(), "7a.ogg").exists());
	}
}
