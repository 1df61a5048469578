/*
 * Single-method callback that reports the position of a tapped list item.
 */
package com.telravio.eduportlms.listener;

public interface OnRecyclerItemClick {
     public void onItemClick(int pos);
}
