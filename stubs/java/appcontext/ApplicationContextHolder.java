// Stand-in for the host app's appcontext.ApplicationContextHolder (exists nowhere here):
// the static holder that AliyunPushContextProvider publishes the application context in.
package appcontext;

import android.content.Context;

public final class ApplicationContextHolder {
    public static Context applicationContext;
}
