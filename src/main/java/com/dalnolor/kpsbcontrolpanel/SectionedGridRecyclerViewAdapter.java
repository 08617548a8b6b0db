/*
 * Wraps a base RecyclerView adapter and inserts titled header rows into a grid, each header
 * spanning the full row width. Headers are kept in a SparseArray keyed by their position in the
 * combined list. Two mapping methods translate between base positions and combined positions.
 * Every delegated call and every forwarded change notification passes through those mappings. An
 * observer on the base adapter keeps the combined list in step and hides everything, headers
 * included, when the base adapter is empty.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter {


    /**
     * Base view types are shifted up by one in getItemViewType and shifted back in
     * onCreateViewHolder, which keeps them apart from this header type.
     */
    private static final int SECTION_TYPE = -1;

    /**
     * When false, getItemCount reports zero, so headers disappear together with the items. Each
     * base-adapter notification recomputes it.
     */
    private boolean mValid = true;
    private int mSectionResourceId;
    private int mTextResourceId;
    private LayoutInflater mLayoutInflater;
    private RecyclerView.Adapter mBaseAdapter;
    private final Context mContext;
    private RecyclerView mRecyclerView;

    /**
     * Keys are sectioned positions appended in ascending order by setSections, so iterating with
     * valueAt(i) visits headers from top to bottom. Both mapping loops rely on that order.
     */
    private SparseArray<Section> mSections = new SparseArray<SectionedGridRecyclerViewAdapter.Section>();

    public static class Section {
        //The position in between actual list items at which this section occurs
        int firstPosition;

        /**
         * Equals firstPosition plus the number of headers sorted before this one. setSections
         * assigns it.
         */
        int sectionedPosition;


        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        /**
         * The id names the TextView inside the inflated header layout that receives the title.
         */
        public SectionViewHolder(View view, int mTextResourceid) {
            super(view);
            title = (TextView) view.findViewById(mTextResourceid);
        }

    }

    /**
     * The RecyclerView must already have a GridLayoutManager, because it is cast below and its
     * span count is read. The span lookup is installed here, once.
     */
    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        mContext = context;
        mRecyclerView = recyclerView;

        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change may switch the base adapter between empty and non-empty, so
                // validity is recomputed before everything is redrawn.
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // A range can span a header, so each item is refreshed at its own sectioned position.
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    notifyItemChanged(positionToSectionedPosition(i));
                }
            }

            // Headers stay before the same base positions, so the rows after an insert or removal
            // shift across them and are refreshed too.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Maps the base start to its combined position. For example, with headers before
                // base items 0 and 3, base position 3 maps to 5.
                int sectionedStart = positionToSectionedPosition(positionStart);
                notifyItemRangeInserted(sectionedStart, itemCount);
                notifyItemRangeChanged(sectionedStart + itemCount, getItemCount() - sectionedStart - itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                int sectionedStart = positionToSectionedPosition(positionStart);
                notifyItemRangeRemoved(sectionedStart, itemCount);
                notifyItemRangeChanged(sectionedStart, getItemCount() - sectionedStart);
            }
        });

        final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        final int spanCount = layoutManager.getSpanCount();
        // Header rows take all spanCount columns, so each header sits alone on its row and the
        // items after it start a new row.
        spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isSectionHeaderPosition(position)
                        ? spanCount : 1);
            }
        };

        layoutManager.setSpanSizeLookup(spanSizeLookup);
    }

    private GridLayoutManager.SpanSizeLookup spanSizeLookup;

    @Override
    public int getItemCount() {
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index. For example, the second
        // header gets Integer.MAX_VALUE - 1. Item ids come from the base adapter at the translated
        // position.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers get their title set. Items are bound by the base adapter at the base position,
        // and only while it has items.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else if (mBaseAdapter != null && mBaseAdapter.getItemCount() > 0) {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        } else {
            return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * Adds one for each header whose firstPosition is at or below the base position. For example,
     * with firstPositions 0 and 3, base position 3 gets an offset of 2 and maps to combined
     * position 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Header positions have no base item and return NO_POSITION. Otherwise one is subtracted for
     * each header at or above the given row. For example, with headers at 0 and 4, row 5 becomes
     * base position 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    /**
     * Sorts the caller's array in place, then rebuilds every header position from scratch. Two
     * sections with the same firstPosition both come before that item on consecutive rows. For
     * example, two sections with firstPosition 2 land at rows 2 and 3, and base item 2 moves to
     * row 4.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                if (lhs.firstPosition == rhs.firstPosition) return 0;
                return lhs.firstPosition < rhs.firstPosition ? -1 : 1;
            }
        });

        int offset = 0;
        for (Section section : sections) {
            // The offset counts the headers already placed, since each one pushes later content
            // down by one row.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }
}
