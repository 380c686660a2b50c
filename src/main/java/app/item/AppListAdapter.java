/*
 * Shows AppItem entries as RecyclerView rows and lets the user toggle the checked state of apps
 * marked changeable. onCreateViewHolder inflates item_app rows. onBindViewHolder fills each row's
 * label, position text, icon, checkbox and text colour, and attaches a click listener that reads
 * the row's position text back to find the item to toggle. refreshCheckStates re-applies checkbox
 * and colour to the rows the layout manager currently holds, without rebinding. The items list is
 * shared with the caller and changed in place.
 */
package app.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.net.util.AppUtils;

import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows for AppItem entries. Tapping a row toggles the checked state of changeable apps only, and
 * unchangeable apps are grayed.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder>
{

    public class AppViewHolder extends RecyclerView.ViewHolder
    {
        public AppViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    /**
     * List behind the rows. It is replaced by an empty list on bind if null, and row taps change
     * its items' checked flags in place.
     */
    public List<AppItem> items = null;
    /**
     * Used only by refreshCheckStates to reach the rows currently attached.
     */
    public final RecyclerView.LayoutManager layoutManager;
    /**
     * Colours are resolved once in the constructor and reused on every bind and refresh.
     */
    public final int grayTextColor;
    public final int blackTextColor;

    public AppListAdapter(Context context, List<AppItem> items, RecyclerView.LayoutManager layoutManager)
    {
        this.items = items;
        this.layoutManager = layoutManager;
        this.grayTextColor = context.getColor(R.color.tv_list_item_gray);
        this.blackTextColor = context.getColor(R.color.tv_list_item_black);
    }

    /**
     * Returns the live list, not a copy, so it carries every checked state toggled by taps.
     */
    public List<AppItem> getItems()
    {
        return items;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position)
    {

        if (null == items)
        {
            items = new ArrayList<>();
        }

        if (0 == items.size())
        {
            return;
        }
        // The position indexes straight into items, which stays in range because getItemCount
        // reports items.size().
        AppItem app = items.get(position);
        if (null == app)
        {
            AppUtils.logError("app == null");
            return;
        }
        View iv = viewHolder.itemView;

        TextView tvAppName = iv.findViewById(R.id.tv_app_label);
        TextView tvPosition = iv.findViewById(R.id.app_position);
        ImageView ivAppIcon = iv.findViewById(R.id.iv_app_icon);
        CheckBox cbAppSelected = iv.findViewById(R.id.cb_app_select);

        // Builds the label from position, mark and name, e.g. a checked app "Maps" at position 3
        // shows "3-*Maps" and an unchecked one shows "3-Maps".
        String markId = "-";
        if (app.isChecked())
            markId = "-*";
        tvAppName.setText(position + markId + app.getLabel());
        // The click listener parses this text to find its item, so it must stay a plain integer.
        tvPosition.setText("" + position);
        ivAppIcon.setImageDrawable(app.getIcon());
        cbAppSelected.setChecked(app.isChecked());
        // Taps on the box go to the row instead, whose listener applies the changeable check
        // before toggling.
        cbAppSelected.setClickable(false);

        // A reused row may come from an unchangeable app, so the colour is set either way.
        if (!app.isChangeable())
        {
            tvAppName.setTextColor(grayTextColor);
        }
        else
        {
            tvAppName.setTextColor(blackTextColor);
        }

        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The index comes from the row's text rather than a captured variable, so it
                // follows whatever item the row was bound to last; empty text means no bind has
                // set it and the tap is ignored.
                String strPos = ((TextView) view.findViewById(R.id.app_position)).getText().toString();
                if (strPos.isEmpty())
                {
                    return;
                }

                int pos = Integer.valueOf(strPos);
                AppItem app = items.get(pos);
                if (!app.isChangeable())
                {
                    return;
                }

                // Updates both the checkbox and the model so they agree without a rebind.
                boolean isChecked = app.isChecked();
                CheckBox cb = view.findViewById(R.id.cb_app_select);
                cb.setChecked(!isChecked);

                app.setChecked(!isChecked);
                items.set(pos, app);
            }
        });
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater lif = LayoutInflater.from(parent.getContext());
        View iv = lif.inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(iv);

    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    /**
     * Re-syncs attached rows from items, mapping child i to item i plus the first child's adapter
     * position; e.g. first child at position 10 with 5 children covers items 10 to 14. Does
     * nothing when no rows are attached.
     */
    public void refreshCheckStates()
    {
        if (0 == layoutManager.getChildCount())
            return;

        View itemView = layoutManager.getChildAt(0);
        int childCount = layoutManager.getChildCount();
        int posFirst = layoutManager.getPosition(itemView);
        TextView tvFistPos = itemView.findViewById(R.id.app_position);
        Integer.parseInt(tvFistPos.getText().toString());

        for (int i = 0; i < childCount; i++)
        {
            itemView = layoutManager.getChildAt(i);
            AppItem app = items.get(i + posFirst);
            if (null == itemView)
                continue;

            CheckBox cb = itemView.findViewById(R.id.cb_app_select);
            TextView tvAppName = itemView.findViewById(R.id.tv_app_label);
            cb.setChecked(app.isChecked());
            // Same colour rule as onBindViewHolder: black for changeable apps, gray otherwise.
            int txtColor = app.isChangeable() ? blackTextColor : grayTextColor;
            tvAppName.setTextColor(txtColor);
        }
    }
}
