/*
 * Callback for a lesson row that reports an item, notes or quiz tap by position.
 */
package com.telravio.eduportlms.listener;

public interface OnLessonItemClick {
     public void onItemClick(int pos);
     void onNotesClick(int pos);
     void onQuizClick(int pos);

}
