/*
 * Lists take names in a RecyclerView, one row per Take, with an error icon on rows whose take file
 * LibraryUtils reports as missing. The list is held by reference, so the count and the bound rows
 * follow whatever the caller's list holds when they are read. Every row's delete button shares one
 * static handler that opens the data-broken dialog with false, whichever take the row shows.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class TakeNameAdapter extends RecyclerView.Adapter<TakeNameAdapter.TakeNameViewHolder> {
    private final List<Take> takes;

    public TakeNameAdapter(List<Take> takes) {
        this.takes = takes;
    }

    /**
     * Ignores the clicked view, so the result is the same for every row.
     */
    private static void onItemClick(View view) {
        CommonDialogs.showDataBrokenDialog(false);
    }

    @Override
    public void onBindViewHolder(@NonNull TakeNameViewHolder holder, int position) {
        // Guards against a position past the end of the list. It logs a warning and returns,
        // leaving the row with whatever it showed before.
        if (takes.size() <= position) {
            LogUtils.warn("ArrayIndexOutOfBoundsException may be thrown when trying to bind TakeNameViewHolder[len=" + takes.size() + ",index=" + position + "]");
            return;
        }
        String name = takes.get(position).getName();
        TakeNameViewHolder.getNameView(holder).setText(name);
        // When fileExists returns false the icon is shown. Otherwise it is set to GONE, so it
        // takes no space in the row.
        boolean missing = !LibraryUtils.fileExists(takes.get(position));
        TakeNameViewHolder.getErrorIcon(holder).setVisibility(missing ? View.VISIBLE : View.GONE);
        TakeNameViewHolder.getDeleteButton(holder).setOnClickListener(TakeNameAdapter::onItemClick);
    }

    @NonNull
    @Override
    public TakeNameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TakeNameViewHolder(LayoutInflater
                .from(AppUtils.getActivity())
                .inflate(R.layout.take_name_item, parent, false));

    }

    @Override
    public int getItemCount() {
        return takes.size();
    }

    public static class TakeNameViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final View errorIcon;
        private final View deleteButton;

        @SuppressLint("ClickableViewAccessibility")
        public TakeNameViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.take_name);
            errorIcon = itemView.findViewById(R.id.take_error_icon);
            deleteButton = itemView.findViewById(R.id.take_delete_button);
        }

        /**
         * These static accessors let the adapter reach the holder's private views.
         */
        static View getErrorIcon(TakeNameViewHolder holder) {
            return holder.errorIcon;
        }

        static View getDeleteButton(TakeNameViewHolder holder) {
            return holder.deleteButton;
        }

        static TextView getNameView(TakeNameViewHolder holder) {
            return holder.nameView;
        }
    }
}
