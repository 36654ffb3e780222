package com.prireria.logic.network;

/**
 * Told by every TMRequest when it ends, on success, on failure and when preExecute throws.
 */
public interface ITMNetorkManager {

    void onFinish(TMRequest request);
}
