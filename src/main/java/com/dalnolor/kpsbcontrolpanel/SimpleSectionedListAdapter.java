/*
 * Merges a base list adapter's rows with header rows, mapping each list position either to a
 * header or to a base position moved back by the headers before it. setSections fills a sparse
 * array keyed by list position, and each other method checks that array first, passing any other
 * position to the base adapter after translation. Base data changes are forwarded to observers,
 * but header positions change only through setSections.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Shows a list adapter's rows with disabled section headers placed before given positions.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int sectionResourceId;
    private final ListAdapter baseAdapter;
    /**
     * Keyed by each header's list position (sectionedPosition) in ascending order; the translation
     * loop relies on that order.
     */
    private final SparseArray<SectionedGridRecyclerViewAdapter.Section> sections = new SparseArray<>();

    /** A header before a base position, as in the settings grid. */
    public static class Section extends SectionedGridRecyclerViewAdapter.Section {
        public Section(int firstPosition, CharSequence title) {
            super(firstPosition, title);
        }
    }

    public SimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.baseAdapter = baseAdapter;
        // Passes base changes on so the list refreshes; header positions are not adjusted here.
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setSections(Section[] newSections) {
        sections.clear();
        Section[] sorted = newSections.clone();
        // Sorting by base position lets each header's list position be its base position plus the
        // number of headers before it, so headers at base 0 and 3 land at list positions 0 and 4.
        // Equal base positions still get distinct keys, so two headers at base 2 become 2 and 3;
        // keys rise strictly, and append adds each one at the end.
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].sectionedPosition = sorted[i].firstPosition + i;
            sections.append(sorted[i].sectionedPosition, sorted[i]);
        }
        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        // Counts the headers at or before the position and subtracts that count, so with headers
        // at 0 and 4, position 5 maps to base 3. The loop stops at the first header past the
        // position because keys are ascending.
        for (int i = 0; i < sections.size() && sections.valueAt(i).sectionedPosition <= sectionedPosition; i++) {
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + sections.size();
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeaderPosition(position) ? sections.get(position)
                : baseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // The first header gets Integer.MAX_VALUE, the next MAX_VALUE - 1, and so on by index in
        // the array.
        return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Headers take the extra type, the last index, so the base adapter's types keep their
        // values.
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? getViewTypeCount() - 1
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeaderPosition(position) && baseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return baseAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSectionHeaderPosition(position)) {
            return baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
        }
        // A recycled view here comes from a header row, since headers have their own view type;
        // the section layout's root must be a TextView for the cast.
        View view = convertView != null ? convertView : inflater.inflate(sectionResourceId, parent, false);
        ((TextView) view).setText(sections.get(position).title);
        return view;
    }
}
