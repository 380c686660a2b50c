package app.net.util;

import java.util.List;

/**
 * The speed limits of the server config: ConfigManager sets the four lists (five integers each)
 * and UserApi.getTrafficLimit reads them. Until the config is applied they are null.
 */
public class BoundaryConfig {
    public static List<Integer> speedBoundary;
    public static List<Integer> vipBoundary;
    public static List<Integer> memberBoundary;
    public static List<Integer> trialBoundary;
}
