/*
 * Reports the outcome of a login-token update requested during a mask update by writing it to the
 * manager's logger: onError routes to handleFailure and onSuccess to handleSuccess. Each method
 * catches any throwable and hands it to ExceptionProcessor, and a throwable raised while handling
 * that is passed to it once more, so the callback's own failures are kept away from the request
 * code.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;
import com.mobile.auth.gatewayauth.manager.base.RequestError;

/**
 * update mask callback
 */
class TokenMaskUpdateCallback implements RequestCallback<String, RequestError> {
    /**
     * manager
     */
    final TokenMaskManager manager;

    /**
     * The manager is kept only to reach its logger when a result arrives.
     */
    TokenMaskUpdateCallback(TokenMaskManager manager) {
        this.manager = manager;
    }

    @Override
    public void onError(RequestError ret) {
        try {
            handleFailure(ret);
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }

    @Override
    public void onSuccess(String content) {
        try {
            handleSuccess(content);
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }

    /**
     * Logs that the login token could not be updated.
     *
     * @param error request error, may be null
     */
    public void handleFailure(RequestError error) {
        try {
            // A null error is logged with an empty detail string instead of calling toString on
            // null.
            manager.getLogger().e("Update LoginToken failed when update mask!",
                    null == error ? "" : error.toString());
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }

    /**
     * Logs that the login token was updated.
     *
     * @param result request result
     */
    public void handleSuccess(final String result) {
        try {
            manager.getLogger().info("Update LoginToken success when update mask!");
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }
}
