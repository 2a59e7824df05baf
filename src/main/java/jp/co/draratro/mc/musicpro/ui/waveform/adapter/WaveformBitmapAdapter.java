/*
 * Supplies a horizontal strip of bitmap pages from a shared SparseArray keyed by sample position,
 * with each page spanning samplesPerPage units. showSample and showPixel turn a position into a
 * page index and ask for that page to be rebound. If the ReadyChecker is missing or not ready, the
 * page is queued and a main-thread Handler retries every MESSAGE_DELAY milliseconds until it is.
 * onBindViewHolder maps the page back to a tick-aligned key and, under a lock on the array, shows
 * the bitmap at that key or at the nearest stored one.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.TrimWaveformController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;

public class WaveformBitmapAdapter extends RecyclerView.Adapter<WaveformBitmapAdapter.BitmapViewHolder> {
    private final SparseArray<Bitmap> bitmaps;
    /**
     * Read from a dimension resource once in the constructor; getItemCount and every page mapping
     * divide by it.
     */
    private final int samplesPerPage;
    private double zoom;
    private int totalSamples;
    /**
     * Page indices waiting for the checker; as a set, a page queued twice is notified once.
     */
    private final Set<Integer> pendingPages;
    private ReadyChecker readyChecker;
    public final static int MESSAGE_DELAY = 500;
    // Retries the queued pages until the checker reports ready
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Both conditions must hold; otherwise the message is sent again, so the retry keeps
            // firing every MESSAGE_DELAY ms until they do.
            if (pendingPages.size() > 0 &&
                    readyChecker != null && readyChecker.isReady()) {
                for (int page : pendingPages) {
                    notifyItemChanged(page);
                }
            } else {
                sendEmptyMessageDelayed(1, MESSAGE_DELAY);
            }
        }
    };

    public WaveformBitmapAdapter(SparseArray<Bitmap> bitmaps, int totalSamples, double zoom) {
        this.bitmaps = bitmaps;
        this.totalSamples = totalSamples;
        this.zoom = zoom;
        this.samplesPerPage = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.waveform_bitmap_width);
        this.pendingPages = new HashSet<>();
    }

    /**
     * Binary search over the sorted keys for the stored key closest to key, comparing the entries
     * at low and high after the loop and preferring high on a tie. For keys 0, 10, 20 and key 18,
     * mid 1 holds 10, which is below 18, so low becomes 2, the loop ends and 20 is returned. The
     * array must be non-empty, which onBindViewHolder checks first.
     */
    private int findNearestKey(int key) {
        int low = 0;
        int high = bitmaps.size() - 1;

        while (low < high) {
            int mid = (low + high) >>> 1;
            if (bitmaps.keyAt(mid) < key) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // high reaches -1 when the search moves left of index 0 (keys 10, 20 and key 5), so it is
        // clamped before keyAt.
        high = Math.max(high, 0);
        if (Math.abs(bitmaps.keyAt(low) - key) < Math.abs(bitmaps.keyAt(high) - key)) {
            return bitmaps.keyAt(low);
        }
        return bitmaps.keyAt(high);
    }

    private void renderOnUiThread(final int firstVisibleItem) {
        // Notifications are made on the main thread; from any other thread the work is posted to
        // the main-looper handler, and renderNow repeats the same readiness check there.
        if (ThreadHelper.isMainThread()) {
            if (readyChecker != null && readyChecker.isReady()) {
                notifyItemChanged(firstVisibleItem);
            } else {
                queuePage(firstVisibleItem);
            }
        } else {
            handler.post(() -> renderNow(firstVisibleItem));
        }
    }

    private void renderNow(int firstVisibleItem) {
        if (readyChecker != null && readyChecker.isReady()) {
            notifyItemChanged(firstVisibleItem);
        } else {
            queuePage(firstVisibleItem);
        }
    }

    private void queuePage(int page) {
        pendingPages.add(page);
        // Removing the queued message first keeps a single retry pending and restarts its delay
        // each time a page is queued.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, MESSAGE_DELAY);
    }

    public void showSample(int sample) {
        renderOnUiThread(sample / samplesPerPage);
    }

    public void showPixel(int pixel) {
        // Pixel 0 maps to page 0; otherwise the scaled position is truncated and one is added, so
        // with samplesPerPage 100 and zoom 2.0, pixel 150 gives 300 / 100 = 3 and then page 4.
        int firstVisibleItem = pixel == 0 ? 0 : (int) (pixel * zoom / samplesPerPage) + 1;
        renderOnUiThread(firstVisibleItem);
    }

    @Override
    public void onBindViewHolder(@NonNull BitmapViewHolder holder, int position) {
        if (bitmaps.size() == 0) {
            return;
        }
        // The page's key is position times samplesPerPage divided by zoom, truncated, then rounded
        // down to a multiple of TrimWaveformController.TICK_INTERVAL; with samplesPerPage 100,
        // zoom 2.0 and a tick interval of 40, position 3 gives 150 and then 120.
        int key = (int) (position * samplesPerPage / zoom);
        key = key / TrimWaveformController.TICK_INTERVAL * TrimWaveformController.TICK_INTERVAL;

        // Skips the bind when the view already shows this exact key, avoiding a repeated
        // setImageBitmap.
        if (holder.itemView.getTag() != null && (int) holder.itemView.getTag() == key) {
            return;
        }
        Bitmap bitmap;
        // If there is no bitmap at the exact key, the nearest stored key is shown and recorded in
        // the tag instead.
        // VideoFrameExtractor's threads fill the cache under the same lock.
        synchronized (bitmaps) {
            bitmap = bitmaps.get(key);
            if (bitmap == null) {
                key = findNearestKey(key);
                bitmap = bitmaps.get(key);
            }
        }
        // The tag holds the key actually shown, so if the nearest key was used, a later bind for
        // the requested key does not match the tag and loads again.
        holder.itemView.setTag(key);
        holder.getImageView().setImageBitmap(bitmap);
    }

    @NonNull
    @Override
    public BitmapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BitmapViewHolder(LayoutInflater.from(AppUtils.getActivity())
                .inflate(ResourceIds.Mipmap.item_waveform_bitmap, parent, false));
    }

    public void setReadyChecker(ReadyChecker checker) {
        this.readyChecker = checker;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void setTotalSamples(int totalSamples) {
        this.totalSamples = totalSamples;
    }

    @Override
    public int getItemCount() {
        // Ceiling division: 250 in total with 100 per page gives 2 full pages plus 1 partial one,
        // so 3 items.
        return totalSamples / samplesPerPage + (totalSamples % samplesPerPage == 0 ? 0 : 1);
    }

    public static class BitmapViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        @SuppressLint("ClickableViewAccessibility")
        public BitmapViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(ResourceIds.Layout2.waveform_bitmap_image);
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    /**
     * Checked by renderOnUiThread, renderNow and the retry handler before any page is notified.
     */
    public interface ReadyChecker {
        boolean isReady();
    }
}
