/*
 * Callback for an exam item tap, carrying its position and a download-video flag.
 */
package com.telravio.eduportlms.listener;

public interface OnExamClick {
     public void onItemClick(int pos, boolean downloadVideo);
}
