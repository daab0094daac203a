/*
 * Shows category items, each an icon and a name, as RecyclerView rows and reports row taps to one
 * optional listener. setList must run before the RecyclerView asks for the item count, because
 * getItemCount reads the list directly. The listener must be set before rows are bound, since
 * binding attaches a click handler only when a listener is present.
 */
package com.obdarel.filemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.fragment.FileFolderDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class FolderCategoryAdapter extends RecyclerView.Adapter<FolderCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<FileFolderDialogFragment.CategoryItem> mList;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public FolderCategoryAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The list is kept by reference, so later changes to it show only after the caller notifies
     * the adapter.
     */
    public void setList(ArrayList<FileFolderDialogFragment.CategoryItem> list) {
        this.mList = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving the attaching to the RecyclerView.
        return new MyViewHolder(mInflater.inflate(R.layout.item_file_folder, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // This requires setList to have been called first; a null list fails here.
        return mList.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so it still points at the right row after items move.
                    int pos = holder.getLayoutPosition();
                    Exception ex=new Exception("CCC3");
                    ex.printStackTrace();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);

                }
            });
        }
        // The item's icon and name are set on every bind because holders are recycled between
        // positions.
        FileFolderDialogFragment.CategoryItem item = mList.get(position);
        holder.iconView.setImageDrawable(item.getIcon());
        holder.nameView.setText(item.getName());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public MyViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.item_file_folder_icon);
            nameView = (TextView) view.findViewById(R.id.item_file_folder_name);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
