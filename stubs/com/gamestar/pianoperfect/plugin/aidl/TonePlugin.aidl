// Stands in for Perfect Piano's plug-in interface, written from the service's calls.
package com.gamestar.pianoperfect.plugin.aidl;

import android.graphics.Bitmap;
import com.gamestar.pianoperfect.plugin.aidl.IClientCallback;

interface TonePlugin {
	String getInstrumentType();
	String getToneName();
	Bitmap getMenuItemIcon();
	Bitmap getToolbarIcon();
	String[] getToneFileNameArray();
	void initPlugin(String filePath);
	int[] getKeyboardSoundsIndexArray();
	int[] getKeyboardQuickArrayForChoosedIndexArray();
	void registerCallBack(IClientCallback callback);
	int getTone();
	String obtainPackageName();
}
