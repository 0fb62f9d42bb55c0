/*
 * Acts as the host from start to finish: it binds the service, prints every answer the plug-in
 * gives, registers a callback that prints when it fires, installs the sounds and lists the folder.
 * It prints results for a person to read and asserts nothing.
 */
package com.fendavo.keyboards.stringensemble;

import com.gamestar.pianoperfect.plugin.aidl.IClientCallback;
import com.gamestar.pianoperfect.plugin.aidl.TonePlugin;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Perfect Piano's part: binds the plug-in, asks it everything and installs its sounds. */
@RunWith(RobolectricTestRunner.class)
public class PianoHostExample {
	@Test
	public void run() throws Exception {
		KeyboardPluginService service = Robolectric.buildService(
				KeyboardPluginService.class).create().get();
		TonePlugin plugin = TonePlugin.Stub.asInterface(service.onBind(null));
		System.out.println("type: " + plugin.getInstrumentType());
		System.out.println("name: " + plugin.getToneName());
		System.out.println("program: " + plugin.getTone());
		System.out.println("package: " + plugin.obtainPackageName());
		System.out.println("menu icon: " + plugin.getMenuItemIcon().getWidth()
				+ "x" + plugin.getMenuItemIcon().getHeight());
		System.out.println("toolbar icon: " + plugin.getToolbarIcon().getWidth()
				+ "x" + plugin.getToolbarIcon().getHeight());
		System.out.println("sounds: "
				+ Arrays.toString(plugin.getToneFileNameArray()));
		System.out.println("keys: "
				+ Arrays.toString(plugin.getKeyboardSoundsIndexArray()));
		System.out.println("quick: " + Arrays.toString(
				plugin.getKeyboardQuickArrayForChoosedIndexArray()));
		plugin.registerCallBack(new IClientCallback.Stub() {
			@Override
			public void pluginInitFinished() {
				System.out.println("pluginInitFinished");
			}
		});
		// The folder comes from the "sounds" system property, or target/sounds if that is unset.
		// It is not temporary, so files stay after the run, and a rerun finds them already there.
		File folder = new File(System.getProperty("sounds", "target/sounds"));
		plugin.initPlugin(folder.getPath());
		// list() gives null when the folder is missing, so this step depends on initPlugin having
		// created the folder.
		String[] files = folder.list();
		// The order of list() is unspecified, so the names are sorted to keep the printed output
		// stable between runs.
		Arrays.sort(files);
		System.out.println(folder + ": " + Arrays.toString(files));
	}
}
