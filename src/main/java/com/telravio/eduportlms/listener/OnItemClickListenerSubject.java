/*
 * Callback that hands the tapped Subject object itself to the listener.
 */
package com.telravio.eduportlms.listener;

import com.telravio.eduportlms.model.Subject;

public interface OnItemClickListenerSubject {
     public void onItemClick(Subject item);

}
