/*
 * Routes ad events from the event bus to per-ad callbacks: each instance registers itself on the
 * bus, keeps only events whose info equals its ad's placement id, and forwards lifecycle events to
 * an interstitial listener and reward events to a reward listener, either of which may be unset.
 */
package ads;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import lifecycle.BusRelease;

import u4.AnalyticsEvent;

public class AdListeners {

	protected InterstitialAd listener;
	private InterstitialListener interstitialListener;
	private RewardListener rewardListener;

	/**
	 * Hands the listeners the events that this ad posts, until the ad's activity is destroyed.
	 */
	public AdListeners(InterstitialAd ad) {
		listener = ad;
		EventBus.getDefault().register(this);
		BusRelease.onDestroy(ad.activity, this);
	}

	public void setInterstitialListener(InterstitialListener interstitialListener) {
		this.interstitialListener = interstitialListener;
	}

	public void setRewardListener(RewardListener rewardListener) {
		this.rewardListener = rewardListener;
	}

	@Subscribe
	public void onHandleEvent(AnalyticsEvent event) {
		// Events from every ad share the default bus, so anything not tagged with this ad's
		// placement id is dropped here.
		if (!listener.getPlacement().getPlacementId().equals(event.getInfo())) {
			return;
		}
		if (interstitialListener != null) {
			switch (event.getType()) {
				case READY:
					interstitialListener.onReady();
					break;
				case LOAD_FAILED:
					interstitialListener.onLoadFailed();
					break;
				case OPENED:
					interstitialListener.onOpened();
					break;
				case CLOSED:
					interstitialListener.onClosed();
					break;
				case NO_OFFERS:
					interstitialListener.onNoOffers();
					break;
				default:
					break;
			}
		}
		// Checked independently of the interstitial listener, so both listeners may react to one
		// event; other event types are ignored.
		if (rewardListener != null) {
			if (event.getType() == AnalyticsEvent.EventType.REWARDED_VIDEO_STARTED) {
				rewardListener.onRewardedStarted();
			} else if (event.getType() == AnalyticsEvent.EventType.REWARDED) {
				rewardListener.onRewardReceived();
			}
		}
	}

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
