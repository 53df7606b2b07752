/*
 * Holds the init config fetched from osea/nre/init/config. The server answer is parsed whole into
 * InitConfig, whose data member carries the rules and the switches. Because isExpired keeps its
 * default, every check fetches again.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.List;

/**
 * The init config: the rules of the red packets and the lucky draw, and the SDK's switches. Until
 * the first fetch it holds plain defaults, never null.
 */
public class InitConfigService extends BaseService<InitConfigService.InitConfig> {

    public static class InitConfig {
        /**
         * Initialized so that config.data is never null in a default config.
         */
        public Data data = new Data();
    }

    public static class Data {
        /**
         * The three rule lists have no default and stay null until a config supplies them; the
         * getters pass null through.
         */
        public List<CombineRule> combineRules;
        public List<AdRule> forceCfgs;
        public List<LuckyDrawRules> luckyDrawRules;
        public String insertionConfig = "";
        public boolean bidding;
        public boolean showToast;
        public boolean optimizePop;
        public boolean busiOpen;
        public int fullVideoCount;
        public double usToYnRate;
        /**
         * These defaults let callers index the five taiChiTop values and loop over taskNums before
         * any config is fetched.
         */
        public double[] taiChiTop = new double[5];
        public int[] taskNums = new int[0];
    }

    public InitConfigService() {
        // The base constructor has already tried the saved config; null here means none was saved
        // or it failed to parse.
        if (config == null) {
            config = new InitConfig();
        }
    }

    @Override
    public String getRequestAction() {
        return "osea/nre/init/config";
    }

    public List<CombineRule> getCombineRules() {
        return config.data.combineRules;
    }

    public List<AdRule> getForceCfgs() {
        return config.data.forceCfgs;
    }

    public List<LuckyDrawRules> getLuckyDrawRules() {
        return config.data.luckyDrawRules;
    }

    public String getInsertionConfig() {
        return config.data.insertionConfig;
    }
}
