package com.norvivel.android.mdm.kiosk;

import java.util.ArrayList;

import org.json.JSONObject;

class LauncherItem {
	private final ArrayList<LaunchTarget> components = new ArrayList<>();
	private JSONObject launcherJson;
	private final String packageName;
	private final String appName;
	public LauncherItem(String packageName, String appName, JSONObject json) {
		this.packageName = packageName;

		// An empty packageName still yields one empty component.
		String[] candidates = packageName.split(",");

		for (int i = 0; i < candidates.length; i++) {
			String candidate = candidates[i];

			int pos = candidate.indexOf("@");

			String intentName = null;

			if (pos != -1) {
				intentName = extractIntentName(candidate);

				candidate = candidate.substring(0, pos);
			}

			this.getComponents().add(new LaunchTarget(candidate, intentName));
		}

		this.setJson(json);

		this.appName = appName;
	}

	// Returns the text following "@Intent." in a component entry, or null without that marker
	private static String extractIntentName(String component) {
		int marker = component.indexOf("@Intent.");
		// 8 is the length of "@Intent.".
		return marker == -1 ? null : component.substring(marker + 8).split(",")[0];
	}

	private void setJson(JSONObject json) {
		this.launcherJson = json;
	}

	public String getAppName() {
		return this.appName;
	}

	public JSONObject getJson() {
		return this.launcherJson;
	}

	public ArrayList<LaunchTarget> getComponents() {
		return components;
	}

	public String getPackageName() {
		return this.packageName;
	}
}
