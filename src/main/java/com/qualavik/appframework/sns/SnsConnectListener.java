/*
 * Callback that receives the provider and the user result of an SNS connect attempt.
 */
package com.qualavik.appframework.sns;

public interface SnsConnectListener {
    void onSNSConnectResult(SnsProvider provider, SnsUser user);
}
