/*
 * Callback for a chapter list that reports either a plain item tap or a practice tap, each by
 * position.
 */
package com.telravio.eduportlms.listener;

public interface OnChapterItemClick {
    void onItemClick(int pos);
    void onPracticeItemClick(int pos);
}
