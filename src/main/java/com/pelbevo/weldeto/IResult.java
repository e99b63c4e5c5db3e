package com.pelbevo.weldeto;

import com.android.volley.VolleyError;

/**
 * Callback of a NetworkRequest: the response body on success, or the Volley error.
 */
public interface IResult {
    void notifySuccess(String response);

    void notifyError(VolleyError error);
}
