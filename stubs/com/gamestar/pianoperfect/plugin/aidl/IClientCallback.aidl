// Stands in for Perfect Piano's plug-in callback, written from the service's calls.
package com.gamestar.pianoperfect.plugin.aidl;

interface IClientCallback {
	void pluginInitFinished();
}
