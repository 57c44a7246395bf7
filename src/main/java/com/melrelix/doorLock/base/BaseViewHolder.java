/*
 * Row holder that keeps the inflated row view and offers helpers that set text or an image
 * resource on a child found by id.
 */
package com.melrelix.doorLock.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    private View rootView;

    public BaseViewHolder(View itemView){
        super(itemView);
        this.rootView = itemView;
    }

    public View getItemView(){
        return rootView;
    }

    public TextView setTextById(int id, String text){
        // A view of another type fails here, and a missing id gives a null pointer.
        TextView tv = itemView.findViewById(id);
        tv.setText(text);
        return tv;
    }

    /**
     * Like setTextById, a missing id or a view of another type makes this throw.
     */
    public void setImageById(int id, int resId){
        ImageView imageView = itemView.findViewById(id);
        imageView.setImageResource(resId);
    }

}
