/*
 * Offers four actions on one track, which arrives as a parcelable under "item" in the arguments:
 * search for the artist, search for similar tracks, show lyrics inside the dialog, or share the
 * track. onCreate reads the item and the Helper, and onCreateDialog removes the title bar.
 * onCreateView then inflates the layout, looks up the views and registers this fragment as the
 * click listener for the four rows. onClick picks the action by view id, and every action first
 * checks helper.isNetworkReady(), showing a toast if the network is not ready. The lyrics action
 * keeps the dialog open and swaps the action rows for a progress bar, then for a text view that an
 * ApiUtils callback fills in.
 */
package ru.syvitro.dark.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.PinkiePie;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.FindActivity;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.LyricsListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.util.ApiUtils;
import ru.syvitro.dark.view.TemplateView;

public class PlayerActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * These are the four clickable rows, and onCreateView wires each of them to onClick.
     */
    private RelativeLayout share, findLyrics, findArtist, similarTracks;
    /**
     * Hidden while lyrics load. An invisible view gets no clicks, so the actions cannot be started
     * again from this dialog.
     */
    private LinearLayout contentActions;
    private ProgressBar loadingView;
    private TextView txtLyrics;
    /**
     * Kept from onCreateDialog so the click handlers can dismiss or cancel the dialog they live
     * in.
     */
    private Dialog dialog;
    private Helper helper;
    /**
     * Stays null if no arguments were given, and onClick reads it without a check, so callers must
     * supply "item".
     */
    private MusicItem item;
    private TemplateView template;

    /**
     * The bundle is stored with setArguments, so the fragment can read the "item" parcelable in
     * onCreate, including after the fragment is recreated.
     */
    public static PlayerActionDialog newInstance(Bundle bundle){
        PlayerActionDialog dialog = new PlayerActionDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance(getActivity());
        if (getArguments() != null){
            item = getArguments().getParcelable("item");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The window feature has to be requested before any content is set. DialogFragment
        // attaches the view from onCreateView later, so asking for no title here still takes
        // effect.
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null){
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view = inflater.inflate(R.layout.player_action_layout, container, false);
        initializeComponent(view);
        // This must run after initializeComponent, because the row fields are null until then.
        setOnClickListeners(share, findArtist, similarTracks, findLyrics);
        return view;
    }

    private void setOnClickListeners(View... views){
        for (final View view : views){
            view.setOnClickListener(this);
        }
    }

    private void initializeComponent(View view){
        share = view.findViewById(R.id.rl_share);
        findLyrics = view.findViewById(R.id.rl_search_lyrics);
        findArtist = view.findViewById(R.id.rl_search_artist);
        similarTracks = view.findViewById(R.id.rl_search_similar);
        contentActions = view.findViewById(R.id.content_actions);
        loadingView = view.findViewById(R.id.progress_bar);
        txtLyrics = view.findViewById(R.id.txt_view);
        template = view.findViewById(R.id.template_ads);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.rl_search_artist:
                if (helper.isNetworkReady()){
                    // Building the Intent needs a Context. If the fragment is detached, it returns
                    // and leaves the dialog open.
                    if (getActivity() == null) return;
                    Intent intent = new Intent(getActivity(), FindActivity.class);
                    intent.setAction("artist");
                    // FindActivity is started with action "artist" and the track's artist under
                    // "artist_name". The dialog is then dismissed so it does not stay over the new
                    // screen.
                    intent.putExtra("artist_name", item.getArtist());
                    if (getActivity() != null) getActivity().startActivity(intent);
                    dialog.dismiss();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_search_lyrics:
                if (helper.isNetworkReady()){
                    if (getActivity() == null) return;
                    // INVISIBLE keeps the rows' space in the layout, so the dialog keeps its size
                    // while the spinner shows. GONE removes the text left over from an earlier
                    // result.
                    contentActions.setVisibility(View.INVISIBLE);
                    txtLyrics.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    // Both callbacks hide the spinner and show txtLyrics, with either the lyrics
                    // or the not-found string. The action rows stay invisible afterwards.
                    ApiUtils.getInstance(getActivity()).getAudioLyrics(item.getArtist(), item.getTitle(), new LyricsListener() {
                        @Override
                        public void onSuccess(String lyrics){
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(lyrics);
                            txtLyrics.setVisibility(View.VISIBLE);
                            PinkiePie.DianePie();
                        }

                        @Override
                        public void onError(){
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(R.string.messag_not_found);
                            txtLyrics.setVisibility(View.VISIBLE);
                            PinkiePie.DianePie();
                        }
                    });
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_search_similar:
                if (helper.isNetworkReady()){
                    if (getActivity() == null) return;
                    Intent intent = new Intent(getActivity(), FindActivity.class);
                    intent.setAction("similar");
                    intent.putExtra("title_name", getActivity().getResources().getString(R.string.txt_find_similar));
                    // The target is the owner id and the track id joined by an underscore, so
                    // owner 5 and id 42 give "5_42".
                    intent.putExtra("target_audio", item.getOwner_id() + "_" + item.getId());
                    startActivity(intent);
                    // cancel() also fires any cancel listener before dismissing, unlike the
                    // dismiss() calls in the other branches.
                    dialog.cancel();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
            case R.id.rl_share:
                if (helper.isNetworkReady()){
                    // Sharing is handed to the Helper, and the dialog closes at once whatever the
                    // outcome of the share.
                    helper.shareAudioWithMessageOnWall(item);
                    dialog.dismiss();
                } else {
                    helper.showToast(getResources().getString(R.string.message_network), 2);
                }
                break;
        }
    }

    /**
     * Returns early when detached, because the ad unit id comes from the activity's resources. The
     * loader's callback puts the ad into the template and makes it visible.
     */
    private void loadNativeAds(){
        if (getActivity() == null) return;
        new AdLoader.Builder(getActivity(), getActivity().getResources().getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(ad -> {
                    template.setNativeAd(ad);
                    template.setVisibility(View.VISIBLE);
                }).build();
        new AdRequest.Builder().build();
        PinkiePie.DianePie();
    }
}
