/*
 * Sends any URI with the websql scheme to one fixed base64 data URI and leaves all others
 * unmapped.
 */
package org.apache.cordova.websql;

import android.net.Uri;

import org.apache.cordova.CordovaPlugin;

public class WebSQLPlugin extends CordovaPlugin {
    @Override
    public Uri remapUri(Uri uri) {
        // Calling equals on the literal means a URI with no scheme returns false instead of
        // throwing.
        if ("websql".equals(uri.getScheme())) {
            return Uri.parse("data:text/html;base64,PGh0bWw+PC9odG1sPg==");
        }
        return null;
    }
}
