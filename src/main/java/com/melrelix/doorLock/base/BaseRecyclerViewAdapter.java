/*
 * Generic RecyclerView adapter for a single row layout. Every holder is a BaseViewHolder inflated
 * from layoutId. On each bind, the subclass's convert fills it from the item at that position, and
 * click and long-click handlers are then attached that forward to the registered listeners. The
 * list given to the constructor is kept as is, and getData returns that same list.
 */
package com.melrelix.doorLock.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter{

    protected Context context;
    private int layoutId;  // 布局id
    protected List<T> data;   //任意类型的集合
    private OnItemClickListener onItemClickListener; // 单击监听器
    private OnItemLongClickListener onItemLongClickListener; // 长按监听器

    public BaseRecyclerViewAdapter(Context context, List<T> data, int layoutId) {
        this.data = data;
        this.layoutId = layoutId;
        this.context = context;
    }

    // 获取数据的数量
    @Override
    public int getItemCount() {
        // Throws if the adapter was built with a null list.
        return data.size();
    }

    // 用布局id创建ViewHolder
    public BaseViewHolder createBaseViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    protected abstract void convert(BaseViewHolder holder, T item); // 需要被子类重写绑定要显示的数据

    // Item 单击点击事件
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    // Item 单击长按事件
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createBaseViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns a BaseViewHolder.
        setItemListeners((BaseViewHolder)baseViewHolder, i);
    }

    public List<T> getData(){ return data; }

    public void setItemListeners(final BaseViewHolder holder, final int position) {
        // Runs convert first so the row shows this item before its listeners are replaced.
        convert(holder, data.get(position));

        // Listeners are set again on every bind; the callback receives the position captured at
        // this bind, not one looked up at click time.
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.getItemView(), position);
                }
            }
        });

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(holder.getItemView(), position);
                    return true;
                }
                // With no listener the long press is left unconsumed, so the view's normal
                // handling continues.
                return false;
            }
        });
    }

}
