/*
 * Callback that passes the text of a received SMS to its listener.
 */
package com.telravio.eduportlms.listener;

public interface SmsBroadcastReceiverListener {
    void onSmsReceived(String message);
}
