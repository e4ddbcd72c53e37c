// Stand-in for the CloudWalk SDK's Base64Util, which can't be had here: only the member called.
package cn.cloudwalk.libproject.util;

import android.util.Base64;

public class Base64Util {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
