/*
 * Parsed whole from the server answer into data; the int counters stay 0 and the list stays null
 * when the answer leaves them out.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The withdrawal config: the items that can be withdrawn and the login counters.
 */
public class WithdrawConfigV3 {
    public Data data;

    public static class Data {
        public List<WithdrawItemV3> withdrawConfigs;
        public String titleCountConfig;
        public int dayCount;
        public int nextLevelTitleCount;
    }
}
