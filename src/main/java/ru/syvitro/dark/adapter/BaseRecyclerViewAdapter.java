/*
 * Drives a RecyclerView of music rows that can be led by one header row and interleaved with
 * native ad rows. The list type chosen at construction sets the layout: online lists get a title
 * header, playlists get a header with a cover image, and local lists get no header. In every type,
 * a row at a nonzero multiple of Constant.ITEM_PER_ADS is an ad row. getItemViewType picks the row
 * kind, onCreateViewHolder inflates the matching layout into the one shared ViewHolder class, and
 * onBindViewHolder maps the row back to a list index before filling it. Subclasses supply the play
 * state, the click listeners, the download-all button, the popular-section change and their
 * observer subscription.
 */
package ru.syvitro.dark.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.List;
import java.util.Observer;
import java.util.Random;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.db.SQLite;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.view.TemplateView;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> implements Observer {

    /**
     * Items behind the rows; header and ad rows have no entry here, so a row number is turned into
     * an index before any get.
     */
    protected List<MusicItem> musicItemList;
    /**
     * List type; TYPE_LOCAL has no header row, while TYPE_ONLINE and TYPE_PLAYLIST put one at row
     * 0.
     */
    private TypeEnum pType;
    final MusicItemListener pListener;
    private final SharedPreferences pref;
    private final Context context;
    /**
     * Ad rows counted into getItemCount; recomputed from the list size in the constructor and at
     * each bind, or set directly through setAdsCount.
     */
    private int adsCount = 0;
    /**
     * Header texts are read from the constructor's allTitles by index: 0 title, 1 image, 2 size, 3
     * artist; any left null is skipped by the header binders.
     */
    private String tTitle, // для заголовков
            iImage, // для изображений списков
            sSize,
            sArtist;
    /**
     * View type ids returned by getItemViewType and switched on when creating and binding holders.
     */
    private static final int LIST_HEADER = 0, DEFAULT_ITEM = 1, PLAYLIST_HEADER = 2, NATIVE_ADS = 3;
    private static final String TAG = BaseRecyclerViewAdapter.class.getSimpleName();
    /**
     * Counts spinner callbacks since the last list header bind; it is reset there so the first
     * callback can be skipped.
     */
    private int isInit;

    /**
     * While true, the next native ad bind leaves the ad view as it is and clears the flag.
     */
    protected boolean isClickedAudio;

    /**
     * allTitles may hold fewer than four entries, and the missing slots stay null; entry 0 is
     * copied even when it is null.
     */
    public BaseRecyclerViewAdapter(Context context, List<MusicItem> items,
                                   MusicItemListener playerListener, String[] allTitles, TypeEnum type) {
        this.context = context;
        this.musicItemList = items;
        this.pListener = playerListener;
        this.pType = type;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (allTitles.length > 0) tTitle = allTitles[0];
        if (allTitles.length > 1 && allTitles[1] != null) iImage = allTitles[1];
        if (allTitles.length > 2 && allTitles[2] != null) sSize = allTitles[2];
        if (allTitles.length > 3 && allTitles[3] != null) sArtist = allTitles[3];
        adsCount = adsFor(items.size());

        // Runs last here, after the fields above are set; as with any call made from a superclass
        // constructor, a subclass override runs before the subclass's own constructor body.
        subscribeOnObservables();
    }

    protected abstract void subscribeOnObservables();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case PLAYLIST_HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist_header, parent, false);
                return new ViewHolder(view);
            case LIST_HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_header, parent, false);
                return new ViewHolder(view);
            case NATIVE_ADS:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_ads_native, parent, false);
                return new ViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_music, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Recounts ads from the current list size, so getItemCount follows removals and list swaps
        // once a row has been bound.
        adsCount = adsFor(musicItemList.size());
        switch (holder.getItemViewType()) {
            case NATIVE_ADS:
                bindNativeAd(holder);
                break;

            case LIST_HEADER:
                bindListHeader(holder);
                break;

            case PLAYLIST_HEADER:
                bindPlaylistHeader(holder, position);
                break;

            case DEFAULT_ITEM:
                // Local lists have no header, so the row is used as is; the other types subtract
                // the header row first, and bind then removes the ad rows before it.
                if (pType == TypeEnum.TYPE_LOCAL) bind(holder, position);
                else bind(holder, position - 1);
                break;
        }
    }

    /**
     * A count set here lasts only until the next onBindViewHolder recomputes it.
     */
    void setAdsCount(int count) {
        adsCount = count;
    }

    /**
     * Ad slots that come before the last item: every 23rd row is one, and the header (row 0 of
     * online and playlist lists) pushes the items one row down, so 45 online items give 2 slots
     * and 68 local items give 3.
     */
    int adsFor(int size) {
        return (size - (pType == TypeEnum.TYPE_LOCAL ? 2 : 1)) / 22;
    }

    protected abstract void bindPlayButton(ViewHolder holder);

    protected abstract void setListener(ViewHolder holder);

    /**
     * Chooses one of PlaylistHolder's ads at random, so a rebound ad row can show a different ad;
     * the context must be an Activity for the UI thread post.
     */
    private void bindNativeAd(final ViewHolder holder) {
        if (isClickedAudio) {
            isClickedAudio = false;
            return;
        }
        // With no loaded ads, the row stays in the list but its template is hidden.
        if (PlaylistHolder.getAdsList().size() == 0) {
            holder.template.setVisibility(View.GONE);
            return;
        }
        int adIndex = new Random().nextInt(PlaylistHolder.getAdsList().size());
        ((Activity) context).runOnUiThread(() -> holder.template
                .setNativeAd((UnifiedNativeAd) PlaylistHolder.getAdsList().get(adIndex)));

        holder.template.setVisibility(View.VISIBLE);
    }

    protected abstract void bindDownloadAllBtn(ViewHolder holder, List<MusicItem> items);

    /**
     * The header is row 0, so this takes the first list item, and the list must not be empty. The
     * title is "artist title" when both are set, otherwise whichever one is set.
     */
    private void bindPlaylistHeader(final ViewHolder holder, final int position) {
        holder.itemMI = musicItemList.get(position);
        holder.titleHeader.setText(sArtist == null ? tTitle : tTitle == null ? sArtist :
                sArtist + " " + tTitle);
        if (iImage != null)
            Glide.with(context).load(iImage).into(holder.iconHeader);
        // sSize must hold a decimal integer, because parseInt throws on anything else.
        if (sSize != null)
            holder.size.setText(context.getResources().getString(R.string.txt_audio_files,
                    Integer.parseInt(sSize)));
        bindDownloadAllBtn(holder, musicItemList);
    }

    private void bindListHeader(final ViewHolder holder) {
        // Same title rule as the playlist header, except that an empty string replaces a title
        // when neither part is set.
        String title;
        if (tTitle != null && sArtist != null)
            title = sArtist + " " + tTitle;
        else if (tTitle != null)
            title = tTitle;
        else if (sArtist != null)
            title = sArtist;
        else
            title = "";
        holder.titleHeader.setText(title);
        if (sSize != null)
            holder.size.setText(context.getResources().getString(R.string.txt_audio_files,
                    Integer.parseInt(sSize)));
        bindDownloadAllBtn(holder, musicItemList);

        // Only a header whose title equals the popular-section string becomes a spinner, which
        // replaces the title and size views; its selection is restored from the "popular_section"
        // preference.
        if (title.equals(context.getResources().getString(R.string.frag_title_popular))) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_popular,
                    context.getResources().getStringArray(R.array.array_popular));
            holder.spTitle.setAdapter(adapter);
            holder.spTitle.setVisibility(View.VISIBLE);
            holder.size.setVisibility(View.GONE);
            holder.titleHeader.setVisibility(View.GONE);

            holder.spTitle.setSelection(pref.getInt("popular_section", 0));

            // The spinner reports the restored selection once after setup; counting from zero
            // skips that call, so only later picks are saved and passed to bindPopularSection.
            isInit = 0;
            holder.spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    isInit++;
                    if (isInit > 1) {
                        pref.edit().putInt("popular_section", pos).apply();
                        bindPopularSection(pos);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    protected abstract void bindPopularSection(int position);

    /**
     * position is the row minus any header row. One ad row sits at each multiple of
     * Constant.ITEM_PER_ADS, so the item index is position minus position / ITEM_PER_ADS; with N
     * for that constant, position 2N + 1 gives 2 ads and reads item 2N - 1.
     */
    private void bind(final ViewHolder holder, final int position) {
        final int ads = position / Constant.ITEM_PER_ADS;
        holder.itemMI = musicItemList.get(position - ads);

        bindPlayButton(holder);

        // Blocked items are dimmed and show the save icon, while others show the menu icon; both
        // branches set every value because holders are reused.
        if (holder.itemMI.isBlock()) {
            holder.audio.setAlpha(0.5f);
            holder.icLoadIM.setImageResource(R.drawable.download);
            holder.icLoadWord.setText(R.string.txt_save);
        } else {
            holder.audio.setAlpha(1.0f);
            holder.icLoadIM.setImageResource(R.drawable.dots_vertical);
            holder.icLoadWord.setText(R.string.txt_more);
        }

        holder.title.setText(holder.itemMI.getTitle());
        holder.artist.setText(holder.itemMI.getArtist());
        // A missing or non-numeric duration shows no duration.
        try {
            holder.duration.setText(Helper.getDurationString(Long.parseLong(holder.itemMI.getDuration())));
        } catch (Exception ignored) {
            holder.duration.setText("");
        }

        // The cache mark shows for items that SQLite holds, except in the downloads section.
        if (holder.itemMI.getSection() != Constant.SECTION_DOWNLOADS && SQLite.getInstance(context).checkItemExists(holder.itemMI))
            holder.icCacheIM.setVisibility(View.VISIBLE);
        else
            holder.icCacheIM.setVisibility(View.GONE);

        try {
            // The literal string "null" counts as a missing image, and any failure while loading
            // falls back to the default icon.
            if (holder.itemMI.getImage() != null && !holder.itemMI.getImage().equals("null"))
                Glide.with(context).load(holder.itemMI.getImage()).into(holder.icIM);
            else
                Glide.with(context).load(R.drawable.ic_def_item).into(holder.icIM);
        } catch (Exception e) {
            e.printStackTrace();
            Glide.with(context).load(R.drawable.ic_def_item).into(holder.icIM);
        }

        setListener(holder);
    }

    /**
     * Row 0 never counts as an ad slot, so a header there keeps its type.
     */
    private boolean ifPositionForAds(int position) {
        return position % Constant.ITEM_PER_ADS == 0 && position > 0;
    }

    @Override
    public int getItemCount() {
        // Online and playlist lists add one row for the header.
        switch (pType) {
            case TYPE_ONLINE:
            case TYPE_PLAYLIST:
                Log.e(TAG, "getItemCount: " + ((musicItemList.size() + 1) + adsCount));
                return (musicItemList.size() + 1) + adsCount;
            default:
                return musicItemList.size() + adsCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The ad check comes first, but it never matches row 0, so the header case still returns
        // there.
        switch (pType) {
            case TYPE_ONLINE:
                if (ifPositionForAds(position)) return NATIVE_ADS;
                if (position == 0) return LIST_HEADER;
                return DEFAULT_ITEM;

            case TYPE_PLAYLIST:
                if (ifPositionForAds(position)) return NATIVE_ADS;
                if (position == 0) return PLAYLIST_HEADER;
                return DEFAULT_ITEM;

            default:
                if (ifPositionForAds(position)) return NATIVE_ADS;
                return DEFAULT_ITEM;
        }
    }

    /**
     * Every layout uses this holder; fields whose ids are absent from the inflated layout stay
     * null, so each binder touches only the views of its own layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        Button btnDownloadAll;
        TextView titleHeader, size;
        ImageView icLoadIM, iconHeader;
        MusicItem itemMI;
        TextView title, artist, duration, icLoadWord;
        LinearLayout audio, playExtraLL;
        ImageView icIM, icShadow, icCacheIM;
        FrameLayout playFL, loadingFL;
        VuMeterView eView;
        AppCompatSpinner spTitle;
        TemplateView template;
        View view;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            btnDownloadAll = itemView.findViewById(R.id.download_all);
            size = itemView.findViewById(R.id.size);
            iconHeader = itemView.findViewById(R.id.header_icon);
            titleHeader = itemView.findViewById(R.id.title);
            audio = itemView.findViewById(R.id.musicItem);
            icLoadIM = itemView.findViewById(R.id.ic_download);
            icLoadWord = itemView.findViewById(R.id.ic_download_word);
            title = itemView.findViewById(R.id.item_title);
            artist = itemView.findViewById(R.id.item_artist);
            duration = itemView.findViewById(R.id.item_duration);
            icIM = itemView.findViewById(R.id.item_icon);
            icShadow = itemView.findViewById(R.id.item_shadow);
            playFL = itemView.findViewById(R.id.playlist_item_play_layout);
            icCacheIM = itemView.findViewById(R.id.ic_cache);
            playExtraLL = itemView.findViewById(R.id.playlist_item_play_layout_p);
            loadingFL = itemView.findViewById(R.id.fl_download);
            eView = itemView.findViewById(R.id.equalizer_view_item);
            template = itemView.findViewById(R.id.template_ads);
            spTitle = itemView.findViewById(R.id.sp_title);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
