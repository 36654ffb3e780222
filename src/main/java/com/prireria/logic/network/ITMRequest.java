package com.prireria.logic.network;

/**
 * Result callbacks of a TMRequest. TMRequest posts both to the main looper.
 */
public interface ITMRequest {

    void onSuccess(TMRequest request);

    void onFailure(TMRequest request);
}
