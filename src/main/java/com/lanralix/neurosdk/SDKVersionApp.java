/*
 * Holds build constants and derives a display version from the tag, the commit hash and the build
 * date.
 */
package com.lanralix.neurosdk;

@SuppressWarnings("unused")
public class SDKVersionApp {

    public static final String VERSION_GIT_STRING = "f85883a";
    public static final String VERSION_GIT_TAG = "1.1-18-gf85883a";
    public static final String VERSION_BUILD_DATE = "2025.07.22";
    public static final String VERSION_BUILD_TIME = "08:46:54";

    /**
     * The tag is split on "-". Example: "2.0-4-gabc" has a base with two dot parts, so the count
     * is appended, giving "2.0.4". With "2.0.3-4-gabc" the count is added to the last part, giving
     * "2.0.7". A tag without a count keeps its base, and so does a failed parse. The hash in
     * parentheses and the build date follow the version.
     */
    public static String getVersionString() {
      String [] s = VERSION_GIT_TAG.split("-");
        String vers = s[0];
        if (s.length > 2) {
            String[] points = s[0].split("\\.");
            if (points.length <= 2) vers += "." + s[1];
            else {
                try {
                    int n1 = Integer.parseInt(points[points.length-1]);
                    int n2 = Integer.parseInt( s[1]);
                    vers = points[0] + "." + points[1] + "." + (n1 + n2);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return vers + " (" + VERSION_GIT_STRING + ") " + VERSION_BUILD_DATE;
    }
  
   public static String getVersionTag() {
       return VERSION_GIT_TAG;
   }
}
