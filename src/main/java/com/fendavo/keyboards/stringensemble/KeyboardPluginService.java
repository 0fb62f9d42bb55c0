/*
 * Exposes a keyboard tone plugin as a bound Android service: a remote host binds to it through the
 * TonePlugin interface, asks for its type, name, icons, sound file names and index tables, then
 * calls initPlugin with a directory. initPlugin copies every bundled sound asset into that
 * directory and then notifies the first registered client callback. The host must call
 * registerCallBack before initPlugin to hear that notification. The three static tables are tied
 * together by position, so changing the sound set means editing all of them together.
 */
package com.fendavo.keyboards.stringensemble;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.TypedValue;

import com.gamestar.pianoperfect.plugin.aidl.IClientCallback;
import com.gamestar.pianoperfect.plugin.aidl.TonePlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class KeyboardPluginService extends Service {
	private static final int ToolBarIconResID = R.drawable.ic_launcher;
	private static final int MenuIconResID = R.drawable.ic_launcher;
	private static final int InstrumentNameID = R.string.ins_name;
	/**
	 * Returned by getInstrumentType; it holds the same text as PLUGIN_TYPE_FOR_KEYBOARD.
	 */
	private static final String PluginType = "keyboard";// 初始化插件类类型

	private static final String PLUGIN_TYPE_FOR_KEYBOARD = "keyboard";
	private static final String PLUGIN_TYPE_FOR_DRUM = "drumkit";

	/**
	 * Serves as both the asset names copied by savePluginSounds and the list returned by
	 * getToneFileNameArray. It has 26 names, and the index tables below refer to them by position,
	 * so their order matters.
	 */
	private static final String[] SOUND_NAME_ARRAY = { "1c.ogg", "1f.ogg",
			"1gm.ogg", "2e.ogg", "2f.ogg", "2g.ogg", "2a.ogg", "3c.ogg",
			"3dm.ogg", "3e.ogg", "3fm.ogg", "3a.ogg", "4c.ogg", "4dm.ogg",
			"4fm.ogg", "4a.ogg", "4am.ogg", "5d.ogg", "5g.ogg", "5am.ogg",
			"6cm.ogg", "6e.ogg", "6f.ogg", "7c.ogg", "7f.ogg", "7a.ogg" };

	private static final int MAX_FILE_SIZE = 128;
	private IBinder mBinder;

	/**
	 * Holds 26 entries, one for each name in SOUND_NAME_ARRAY in the same order, and the values
	 * rise from 3 to 84, within the 88 slots of QuickChooseIndexArray.
	 */
	private static final int[] RawSoundsIndexArray = {3, 8, 11, 19, 20, 22, 24, 27,
		30, 31, 33, 36, 39, 42, 45, 48, 49, 53, 58, 61, 64, 67, 68, 75, 80,
		84, };
	/**
	 * Maps each of 88 slots to a sound position from 0 to 25, and the values never decrease. For
	 * every position p, QuickChooseIndexArray[RawSoundsIndexArray[p]] equals p: for example
	 * RawSoundsIndexArray[4] is 20, and slots 20 and 21 both hold 4.
	 */
	private static final int[] QuickChooseIndexArray = new int[88];
	static {
		// Slots 0 to 5 are never assigned, so they keep Java's default value of 0, which is the
		// first sound.
		QuickChooseIndexArray[6] = 1;
		QuickChooseIndexArray[7] = 1;
		QuickChooseIndexArray[8] = 1;
		QuickChooseIndexArray[9] = 1;
		QuickChooseIndexArray[10] = 2;
		QuickChooseIndexArray[11] = 2;
		QuickChooseIndexArray[12] = 2;
		QuickChooseIndexArray[13] = 2;
		QuickChooseIndexArray[14] = 2;
		QuickChooseIndexArray[15] = 2;
		QuickChooseIndexArray[16] = 3;
		QuickChooseIndexArray[17] = 3;
		QuickChooseIndexArray[18] = 3;
		QuickChooseIndexArray[19] = 3;
		QuickChooseIndexArray[20] = 4;
		QuickChooseIndexArray[21] = 4;
		QuickChooseIndexArray[22] = 5;
		QuickChooseIndexArray[23] = 5;
		QuickChooseIndexArray[24] = 6;
		QuickChooseIndexArray[25] = 6;
		QuickChooseIndexArray[26] = 7;
		QuickChooseIndexArray[27] = 7;
		QuickChooseIndexArray[28] = 7;
		QuickChooseIndexArray[29] = 8;
		QuickChooseIndexArray[30] = 8;
		QuickChooseIndexArray[31] = 9;
		QuickChooseIndexArray[32] = 9;
		QuickChooseIndexArray[33] = 10;
		QuickChooseIndexArray[34] = 10;
		QuickChooseIndexArray[35] = 10;
		QuickChooseIndexArray[36] = 11;
		QuickChooseIndexArray[37] = 11;
		QuickChooseIndexArray[38] = 12;
		QuickChooseIndexArray[39] = 12;
		QuickChooseIndexArray[40] = 12;
		QuickChooseIndexArray[41] = 13;
		QuickChooseIndexArray[42] = 13;
		QuickChooseIndexArray[43] = 13;
		QuickChooseIndexArray[44] = 14;
		QuickChooseIndexArray[45] = 14;
		QuickChooseIndexArray[46] = 14;
		QuickChooseIndexArray[47] = 15;
		QuickChooseIndexArray[48] = 15;
		QuickChooseIndexArray[49] = 16;
		QuickChooseIndexArray[50] = 16;
		QuickChooseIndexArray[51] = 16;
		QuickChooseIndexArray[52] = 17;
		QuickChooseIndexArray[53] = 17;
		QuickChooseIndexArray[54] = 17;
		QuickChooseIndexArray[55] = 17;
		QuickChooseIndexArray[56] = 18;
		QuickChooseIndexArray[57] = 18;
		QuickChooseIndexArray[58] = 18;
		QuickChooseIndexArray[59] = 18;
		QuickChooseIndexArray[60] = 19;
		QuickChooseIndexArray[61] = 19;
		QuickChooseIndexArray[62] = 19;
		QuickChooseIndexArray[63] = 20;
		QuickChooseIndexArray[64] = 20;
		QuickChooseIndexArray[65] = 20;
		QuickChooseIndexArray[66] = 21;
		QuickChooseIndexArray[67] = 21;
		QuickChooseIndexArray[68] = 22;
		QuickChooseIndexArray[69] = 22;
		QuickChooseIndexArray[70] = 22;
		QuickChooseIndexArray[71] = 22;
		QuickChooseIndexArray[72] = 23;
		QuickChooseIndexArray[73] = 23;
		QuickChooseIndexArray[74] = 23;
		QuickChooseIndexArray[75] = 23;
		QuickChooseIndexArray[76] = 23;
		QuickChooseIndexArray[77] = 23;
		QuickChooseIndexArray[78] = 24;
		QuickChooseIndexArray[79] = 24;
		QuickChooseIndexArray[80] = 24;
		QuickChooseIndexArray[81] = 24;
		QuickChooseIndexArray[82] = 24;
		QuickChooseIndexArray[83] = 25;
		QuickChooseIndexArray[84] = 25;
		QuickChooseIndexArray[85] = 25;
		QuickChooseIndexArray[86] = 25;
		QuickChooseIndexArray[87] = 25;
	}
	
	/**
	 * Returned by getTone. Reading the constant declared below is legal here because it is a
	 * compile-time constant.
	 */
	private int mProgramChangeEvent = MIDI_STRING_ENSEMBLE1;
	private static final int MIDI_STRING_ENSEMBLE1 = 48;

	/** 通过业务逻辑处理类实例化onBind方法 */
	public KeyboardPluginService() {
		// The binder is created once per service instance, so every onBind call returns the same
		// binder and shares its callback list.
		mBinder = new PluginServiceBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final class PluginServiceBinder extends TonePlugin.Stub {
		/**
		 * Holds the host callbacks across processes; RemoteCallbackList drops a callback when its
		 * client process dies.
		 */
		final RemoteCallbackList<IClientCallback> mCallbacks = new RemoteCallbackList<IClientCallback>();

		public PluginServiceBinder() {

		}

		@Override
		public String getInstrumentType() throws RemoteException {
			return PluginType;
		}

		@Override
		public String getToneName() throws RemoteException {
			return getString(InstrumentNameID);
		}

		@Override
		public Bitmap getMenuItemIcon() throws RemoteException {
			return getPluginMenuItemIcon();
		}

		@Override
		public Bitmap getToolbarIcon() throws RemoteException {
			return getPluginToolbarIcon();
		}

		@Override
		public String[] getToneFileNameArray() throws RemoteException {
			return SOUND_NAME_ARRAY;
		}

		@Override
		public void initPlugin(String filePath) throws RemoteException {
			// The sounds are copied first so that the callback only fires once the files are on
			// disk.
			savePluginSounds(filePath);
			initFinished();
		}

		public int[] getKeyboardSoundsIndexArray() throws RemoteException {
			return RawSoundsIndexArray;
		}

		public int[] getKeyboardQuickArrayForChoosedIndexArray()
				throws RemoteException {
			return QuickChooseIndexArray;
		}

		/**
		 * Only the first registered callback is notified, and nothing is sent when no callback is
		 * registered.
		 */
		public void initFinished() {
			try {
				final int N = mCallbacks.beginBroadcast();
				if (N > 0) {
					IClientCallback callback = mCallbacks.getBroadcastItem(0);
					callback.pluginInitFinished();
				}
				// Each beginBroadcast must be matched by finishBroadcast before the list can be
				// broadcast again.
				mCallbacks.finishBroadcast();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void registerCallBack(IClientCallback callback)
				throws RemoteException {// 添加回调
			// A null callback is silently ignored instead of being registered.
			if (callback != null)
				mCallbacks.register(callback);
		}

		@Override
		public int getTone() throws RemoteException {
			return mProgramChangeEvent;
		}

		@Override
		public String obtainPackageName() throws RemoteException {
			return getPackageName();
		}
	}

	/**
	 * Copies each asset named in SOUND_NAME_ARRAY into filePath. Failures are caught and printed
	 * rather than passed to the caller.
	 */
	private void savePluginSounds(String filePath) {
		// make file path
		File path = new File(filePath);
		if (!path.exists()) {
			// mkdir creates only the last directory, so the parent of filePath must already exist,
			// or the later file writes fail with an IOException.
			path.mkdir();
		}
		// An empty .nomedia file marks the folder so that Android's media scanner does not index
		// the copied sounds.
		File nomedia = new File(filePath + File.separator + ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		AssetManager am = getAssets();
		for (int i = 0, N = SOUND_NAME_ARRAY.length; i < N; i++) {
			String soundName = SOUND_NAME_ARRAY[i];
			try {
				File file = new File(filePath + File.separator + soundName);
				// Files that already exist are skipped, so repeated initPlugin calls do not
				// rewrite them.
				if (!file.exists()) {
					InputStream inputStream = am.open(soundName);
					final int BUFFER_SIZE = 128 * 1024;
					BufferedInputStream bis = new BufferedInputStream(
							inputStream, BUFFER_SIZE);
					ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_SIZE);
					int current = 0;
					// The asset is read one byte at a time into a buffer. The buffer starts at 128
					// KB but grows as needed, so the whole asset sits in memory before it is
					// written.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					byte[] data = baf.toByteArray();

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				// Because the catch is inside the loop, a failing asset is skipped and the
				// remaining assets are still copied.
				e.printStackTrace();
			}
		}
	}

	/**
	 * openRawResource fills value with the drawable's density. Setting inTargetDensity to that
	 * same density makes decodeResource return the bitmap at its stored size instead of scaling it
	 * to the screen density.
	 */
	private Bitmap getPluginMenuItemIcon() {
		Resources resources = getResources();
		TypedValue value = new TypedValue();
		resources.openRawResource(MenuIconResID, value);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = value.density;
		return BitmapFactory.decodeResource(resources, MenuIconResID, options);
	}

	private Bitmap getPluginToolbarIcon() {
		Resources resources = getResources();
		TypedValue value = new TypedValue();
		resources.openRawResource(ToolBarIconResID, value);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = value.density;
		return BitmapFactory.decodeResource(resources, ToolBarIconResID,
				options);
	}
}
