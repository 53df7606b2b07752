/*
 * Six shared slots; each cpm stays 0 unless code writes the public field.
 */
package sdk.common.lib.support.ad;

/**
 * Stand-in for the ad service's bidding prices (see XSAdSdk): six ad slots, each holding the cpm
 * of its last bid, 0 until the ad service sets one.
 */
public class BiddingPrices {
    public static class Slot {
        public double cpm;

        public double getCpm() {
            return cpm;
        }
    }

    private static final Slot FULL_VIDEO = new Slot();
    private static final Slot FULL_VIDEO2 = new Slot();
    private static final Slot FULL_VIDEO3 = new Slot();
    private static final Slot REWARD_VIDEO = new Slot();
    private static final Slot REWARD_VIDEO2 = new Slot();
    private static final Slot REWARD_VIDEO3 = new Slot();

    public static Slot fullVideo() {
        return FULL_VIDEO;
    }

    public static Slot fullVideo2() {
        return FULL_VIDEO2;
    }

    public static Slot fullVideo3() {
        return FULL_VIDEO3;
    }

    public static Slot rewardVideo() {
        return REWARD_VIDEO;
    }

    public static Slot rewardVideo2() {
        return REWARD_VIDEO2;
    }

    public static Slot rewardVideo3() {
        return REWARD_VIDEO3;
    }
}
