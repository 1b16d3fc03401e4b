/*
 * Shows each page bitmap of a list it shares with its creator, one row per page, with an image and
 * a drag button. It keeps a reference to that list rather than a copy, so the owner changes the
 * list and then calls the notify methods. Touching a row's drag button starts an ItemTouchHelper
 * drag, and tapping a row forwards its item to the listener.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.R;

public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    private final List<TiffContent.TiffItem> mValues;
    private final ItemFragment.OnListFragmentInteractionListener mListener;
    public final ItemTouchHelper mItemTouchHelper;

    public MyItemRecyclerViewAdapter(List<TiffContent.TiffItem> items,
                                     ItemFragment.OnListFragmentInteractionListener listener,
                                     ItemTouchHelper touchHelper) {
        mValues = items;
        mListener = listener;
        mItemTouchHelper = touchHelper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are reused for other rows, so the item is rebound on every call and the click
        // listener reads the holder's current item.
        holder.mItem = mValues.get(position);

        holder.mImageView.setImageBitmap(mValues.get(position).bitmap);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mDragButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts as soon as the finger goes down on the button, not after a long
                // press.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    mItemTouchHelper.startDrag(holder);
                }
                // Returning false leaves the touch event unconsumed, so the view still receives
                // it.
                return false;
            }
        });


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final ImageButton mDragButton;
        public TiffContent.TiffItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.imageView);
            mDragButton = (ImageButton) view.findViewById(R.id.moveButton);
        }

    }
}
