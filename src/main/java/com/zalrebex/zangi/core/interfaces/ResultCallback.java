/*
 * A callback that takes a ServiceResult of any type and returns Objects.
 */
package com.zalrebex.zangi.core.interfaces;

import com.zalrebex.zangi.core.model.http.ServiceResult;

public interface ResultCallback {
    Object handleResult(ServiceResult<?> result);
    Object getResult();
}
