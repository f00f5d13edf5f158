/*
 * Holds the Drive error reason strings that DriveStorage's response handler turns into immediate
 * IOExceptions.
 */
package app.drive;

public class DriveErrorReasons {
    public static String storageQuotaReason = "storageQuotaExceeded";
    public static String dailyLimitReason = "dailyLimitExceeded";
    public static String childrenLimitReason = "numChildrenInNonRootLimitExceeded";
    public static String domainPolicyReason = "domainPolicy";
}
