package ads;

/**
 * Callback contracts for interstitial loading and display, and for rewarded playback.
 */
public class AdListeners {

	protected InterstitialAd listener;

	public interface InterstitialListener {

		void onReady();
		void onLoadFailed();
		void onOpened();
		void onClosed();
		void onNoOffers();
	}

	public interface RewardListener {

		void onRewardedStarted();
		void onRewardReceived();
	}
}
