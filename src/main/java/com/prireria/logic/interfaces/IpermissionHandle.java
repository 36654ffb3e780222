package com.prireria.logic.interfaces;

import android.app.Activity;
import android.content.Context;

/**
 * Permission checks and requests, declared with the "Mua" naming used by implementers.
 */
public interface IpermissionHandle
{
    int checkSelfPermissionMua(Context ctx, String message);

    /**
     * Returns the subset of permissions that still need to be requested.
     */
    String[] permissionsToAsk(Activity act, String[] permissions);

    void requestPermissionsMua(final IpermissionHandle act, final String[] permissionsToAsk, final int permissionRequestId);
}
