/*
 * Static helpers for rounding, money and number display, safe parsing, same-day checks and tap
 * debouncing. Display formatting depends on IDT.getCountry(): code 2 leaves amounts unchanged,
 * code 1 groups thousands with dots, and other codes group them with commas. lastClickTime is
 * shared by every caller of isRapidCall.
 */
package sdk.core.util;

import com.valrera.android.sdk.utils.IDT;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {
    public static long lastClickTime = 0;

    /**
     * 保留两位小数
     */
    public static double roundTo2(double val) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_DOWN matters only on exact
        // ties. For example, 2.675 is stored slightly below that value and gives 2.67.
        BigDecimal bd = new BigDecimal(val);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_DOWN);
        return bd.doubleValue();
    }

    /**
     * 格式化金额显示：保留两位，去掉.00
     */
    public static String formatMoney(double money) {
        DecimalFormat format = new DecimalFormat("0.00");
        BigDecimal b = new BigDecimal(money);
        float f1 = b.setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
        // A trailing ".00" is removed (5.00 becomes "5"), while 5.50 stays "5.50". A comma that
        // the default locale uses as decimal separator becomes a dot.
        return format.format(f1).replace(".00", "").replace(",", ".");
    }

    /**
     * 向下取整 不四舍五入
     */
    public static int floorToInt(double v) {
        // Floor rounds negatives downward, so -1.5 gives -2.
        return (int) Math.floor(v);
    }

    public static String floorToString(double v) {
        return String.valueOf(floorToInt(v));
    }

    public static double parseDoubleSafe(String s) {
        try {
            // Null or malformed input returns 0.0 instead of throwing.
            return Double.valueOf(s);
        } catch (Exception e) {
        }
        return 0.0;
    }

    public static int parseIntSafe(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception e) {
        }
        return 0;
    }

    public static String formatThousands(String num) {
        String code = IDT.getCountry();
        if ("2".equals(code)) return num;

        StringBuffer sf = new StringBuffer();
        // The fraction is dropped first, and reversing the digits lets the regex group them from
        // the right. Example: 1234567.9 becomes 1234567, then 7654321, then 765,432,1, and
        // reversed again 1,234,567.
        sf.append(String.valueOf(NumberUtils.floorToInt(Double.parseDouble(num))));
        sf.reverse();
        StringBuffer sf3;
        if ("1".equals(code)) {
            Pattern p = Pattern.compile("(\\d{3})(?=\\d)");
            Matcher m = p.matcher(sf.toString());
            sf3 = new StringBuffer(m.replaceAll("$1."));
        } else {
            Pattern p = Pattern.compile("(\\d{3})(?=\\d)");
            Matcher m = p.matcher(sf.toString());
            sf3 = new StringBuffer(m.replaceAll("$1,"));
        }
        sf3.reverse();
        return sf3.toString();
    }

    public static String formatAmount(String amount) {
        if ("2".equals(IDT.getCountry())) {
            return amount;
        } else {
            // For other countries the amount is shown as its floor, and unparsable text becomes 0.
            return NumberUtils.floorToString(NumberUtils.parseDoubleSafe(amount));
        }
    }

    public static boolean isSameDay(long stime1, long stime2) {//stime1 时间戳
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(stime1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(stime2);
        // Compares calendar dates in the device's default time zone, not a 24-hour gap.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isRapidCall() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Every call updates lastClickTime, even when it reports a rapid call, so a run of taps
        // each less than 1 s apart keeps reporting rapid.
        boolean rapid = timeD < 1000;
        lastClickTime = time;
        return rapid;
    }
}
