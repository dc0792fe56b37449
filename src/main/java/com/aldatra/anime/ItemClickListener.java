/*
 * Callback that receives the position of a clicked item; implementers decide what happens next.
 */
package com.aldatra.anime;

public interface ItemClickListener {
    void onItemClick(int position);
}
