/*
 * Declares checking one permission, filtering a list down to those still to ask for, and
 * requesting them under a request id.
 */
package com.prireria.logic.interfaces;

import android.app.Activity;
import android.content.Context;

public interface IpermissionHandle
{
    int checkSelfPermissionMua(Context context, String permission);

    String[] permissionsToAsk(Activity activity, String[] permissions);

    void requestPermissionsMua(final IpermissionHandle handler, final String[] permissionsToAsk, final int permissionRequestId);
}
