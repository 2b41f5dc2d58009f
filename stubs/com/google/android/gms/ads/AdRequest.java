// Stand-in for the ads SDK's AdRequest (README: stand-ins): the ad service is not rebuilt here.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<>();

		public Builder addTestDevice(String id) {
			testDevices.add(id);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<>(testDevices));
		}
	}
}
