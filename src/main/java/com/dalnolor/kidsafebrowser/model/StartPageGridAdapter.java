/*
 * Pages a list of start-page entries across a ViewPager, with each page a GridView of square cells
 * laid out in rows and cols. calcSizes must run once the pager has been measured and before any
 * page is created. It fixes the cell size, padding and row count, and the page count that getCount
 * reports, which stays 0 until then. instantiateItem cuts one page's sublist from the shared list
 * and wraps it in an inner GridAdapter. That adapter inflates one cell per entry showing a
 * favicon, a text icon or a folder icon, and cell clicks go to the StartPageItemListener.
 */
package com.dalnolor.kidsafebrowser.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.ui.fragments.StartPageFragment;
import com.dalnolor.kidsafebrowser.utils.PageSettings;
import com.dalnolor.kidsafebrowser.utils.StartPageGrid;
import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.ArrayList;
import java.util.List;

public class StartPageGridAdapter extends PagerAdapter
        implements AdapterView.OnItemClickListener {
    /**
     * Divisor for the inner cell padding on tablets: a 160-pixel cell gets ceil(160 / 8) = 20
     * pixels.
     */
    private static final double CELL_CONTENT_PADDING_COEFF = 8;
    /**
     * The item count passed in, which GridAdapter.getCount uses to size each page instead of the
     * list's own size.
     */
    private final int count;
    private final ArrayList<StartPageGrid> startPageGridArrayList;
    private Context context;
    private int rows;
    private int cols;
    private int numberOfPages = 0;
    private int imageW;
    private int paddingH;
    private int paddingC;
    private int cellW;
    /**
     * Makes calcSizes compute only once, so a later change in the pager's size is not picked up.
     */
    private boolean mSizesCalculated = false;
    private int cellH;
    private int paddingV;

    /**
     * Only cols and the image width come from pageSettings; rows are derived later in calcSizes
     * from the pager's height.
     */
    public StartPageGridAdapter(Context context,
                                PageSettings pageSettings,
                                ArrayList<StartPageGrid> startPageGridArrayList,
                                int count,
                                StartPageFragment.StartPageItemListener listener) {
        this.context = context;
        this.cols = pageSettings.cols;
        this.imageW = pageSettings.width;
        this.count = count;
        this.startPageGridArrayList = startPageGridArrayList;
        this.mListener = listener;

    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts count as tablets, judged from the size bits of
        // screenLayout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Recursively clears the background drawable callback of the view and every descendant, so
     * drawables of a removed page no longer point back at its views.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void calcSizes(ViewGroup pager) {
        if (!mSizesCalculated) {
            // cols must be nonzero because the width is divided by it. Example: a 1080x1500 pager
            // with 4 columns gives cellW 270, then rows = round(1500 / 270) = 6, then cells of
            // min(270, 1500 / 6) = 250, paddingH (1080 - 1000) / 2 = 40 and paddingV 0.
            this.cellW = pager.getMeasuredWidth() / this.cols;
            this.rows = (int) Math.round(pager.getMeasuredHeight() / (double) cellW);
            // A pager shorter than half a cell rounds to 0 rows, and forcing 1 keeps the division
            // below from dividing by zero.
            this.rows = (this.rows == 0 ? 1 : this.rows);
            // Cells are square: the width shrinks to the height share when the rows would not
            // otherwise fit.
            this.cellW = this.cellH = Math.min(cellW, pager.getMeasuredHeight() / rows);
            // The leftover width and height are split evenly on both sides to center the grid.
            this.paddingH = (pager.getMeasuredWidth() - cellW * cols) / 2;
            this.paddingV = (pager.getMeasuredHeight() - cellH * rows) / 2;
            this.paddingC = isTablet(context) ? (int) Math.ceil(cellW / CELL_CONTENT_PADDING_COEFF) : 0;
            mSizesCalculated = true;

            // The page count comes from StartPageItems.getCount(context), separately from the
            // count passed in. For example, 25 items at 24 per page gives 2 pages.
            numberOfPages = (int) Math.ceil(StartPageItems.getCount(context) / (rows * (double) cols));
        }
    }

    public void destroy() {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drawable callbacks are cleared before the page is removed from the container.
        View view = ((View) object);
        unbindDrawables(view);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Stays 0 until calcSizes has run, so the pager shows no pages before measurement.
        return numberOfPages;
    }

    /**
     * Page bounds live in fields that each instantiateItem call overwrites.
     */
    int startPos;
    int endPos;

    /**
     * Both offsets start at 0, which makes each page span exactly rows * cols items.
     */
    int startCount = 0, endCount = 0;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView view = new GridView(this.context);
        // Example: with 6 rows and 4 columns, page 1 covers indices 24 to 48, and endPos is
        // clamped to the list size so the last page gets a shorter sublist.
        startPos = (position * (rows * cols) + startCount);
        endPos = ((position + 1) * (rows * cols) + endCount);
        if (startPageGridArrayList.size() < endPos) {
            endPos = startPageGridArrayList.size();
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setNumColumns(this.cols);
        view.setColumnWidth(cellW);
        // subList is a view into the shared list, not a copy.
        GridAdapter gridAdapter = new GridAdapter(position, startPageGridArrayList.subList(startPos, endPos));
        view.setAdapter(gridAdapter);
        view.setPadding(paddingH, paddingV, paddingH, paddingV);
        // Grid item clicks are routed to onItemClick below.
        view.setOnItemClickListener(StartPageGridAdapter.this);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Each page's key object is the GridView itself, so identity comparison matches it.
        return view == object;
    }

    /**
     * While this is null, clicks are ignored on both click paths.
     */
    private StartPageFragment.StartPageItemListener mListener = null;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // This path sends the text of the cell's description view, while the cell's own
            // listener in getView sends the entry's url.
            TextView textView = view.findViewById(R.id.description);
            mListener.onItemClicked(textView.getText().toString());
        }
    }

    public interface StartPageAdapterCreateListener {
        void onCreated(int position);

    }

    private StartPageAdapterCreateListener mCreateListener = null;
    int[] colors = {Color.RED, Color.GREEN};

    /**
     * Adapter for one page, whose positions index into that page's sublist and whose size comes
     * from count, rows and cols.
     */
    class GridAdapter extends BaseAdapter {
        private final List<StartPageGrid> pageGridArrayList;
        int pagePosition;

        GridAdapter(int pagePosition, List<StartPageGrid> pageGridArrayList) {
            this.pagePosition = pagePosition;
            this.pageGridArrayList = pageGridArrayList;
        }

        @Override
        public int getCount() {
            // Example: 30 items at 24 per page gives 24 for page 0 because 24 < 30, and 24 - (48 -
            // 30) = 6 for page 1.
            if (count == 0) {
                return 0;
            } else {
                if ((pagePosition + 1) * cols * rows < count) {
                    return cols * rows;
                } else {
                    return cols * rows - ((pagePosition + 1) * cols * rows - count);
                }
            }
        }

        @Override
        public Object getItem(int i) {
            // Entries are read from pageGridArrayList directly, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh cell and ignores convertView, so no cell views are
            // recycled.
            View view = LayoutInflater.from(context).inflate(R.layout.item_image_grid_view_round, parent, false);
            view.setPadding(paddingC, paddingC, paddingC, paddingC);
            // The minimum height equals the square cell size computed in calcSizes.
            view.setMinimumHeight(cellH);
            RelativeLayout layout = view.findViewById(R.id.content);
            ImageView imageView = view.findViewById(R.id.image);
            final TextView title = view.findViewById(R.id.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position outside the sublist throws here, and the exception is only
                    // printed and logged.
                    try {
                        if (mListener != null)
                            mListener.onItemClicked(pageGridArrayList.get(position).url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("EXCEPTION", "onClick: " + e.getMessage());
                    }
                }
            });
            setItems(imageView, title, position);
            return view;
        }

        public void setItems(ImageView imageView, TextView title, int position) {
            try {
                // A non-folder entry shows its favicon bytes decoded as a bitmap, or an icon made
                // from its title when there are none; a folder shows a fixed label and icon.
                if (!pageGridArrayList.get(position).isFolder) {
                    if (pageGridArrayList.get(position).favIcon != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(
                                pageGridArrayList.get(position).favIcon, 0, pageGridArrayList.get(position).favIcon.length));
                    } else {
                        imageView.setImageDrawable(Utility.getTextIconFromUrl(context, pageGridArrayList.get(position).title));
                    }
                    title.setText(pageGridArrayList.get(position).title);
                } else {
                    if (title != null)
                        title.setText(R.string.Folder);
                    imageView.setImageResource(R.drawable.ic_folder);
                }
            } catch (Exception e) {
                // A failure, such as an out-of-range position, leaves the cell with whatever was
                // set before the exception.
                e.printStackTrace();
            }
        }
    }
}
