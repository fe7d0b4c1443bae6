package ru.syvitro.dark.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.FindActivity;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.dialog.MusicAllDownloadCacheDialog;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.service.MusicService;
import ru.syvitro.dark.view.RefreshView;

/**
 * Shows the current playback list from PlaylistHolder and acts as the MusicItemListener for
 * whichever adapter it attaches.
 */
public class PlayerListFragment extends MainFragment implements MusicItemListener{


	private final String TAG = FindActivity.class.getSimpleName();

	private SharedPreferences preferences;

	private TextView emptyImage;

	private RecyclerView recyclerView;
	private RecyclerRefreshLayout refLayout;

	private LinearLayoutManager layoutManager;

	private ProgressBar pbLeft;
	private ProgressBar pbRight;

	private boolean isCheckedAmk = false;

	private AdView bannerView;

	private LinearLayout progressLayout;
	private SmoothProgressBar spb;

	private PlaylistHolder playlistHolder;
	private MusicItemListener pListener;

	private MusicItem item;
	private MusicAdapter musicAdapter;

	private DownloadedAdapter downloadedAdapter;

	private String userID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_player_list, container, false);
		initializeComponents(view);
		pListener = this;
		playlistHolder = PlaylistHolder.getInstance(getActivity());
		refLayout.setOnRefreshListener(() -> {
			getData(playlistHolder.getPlaylist());
		});
		// The initial load and every pull-to-refresh read the same holder playlist.
		getData(playlistHolder.getPlaylist());
		checkAds();
		return view;
	}

	private void initializeComponents(View view){
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		bannerView = view.findViewById(R.id.adView);

		recyclerView = view.findViewById(R.id.rv_search);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		//RefreshLayout initialize
		refLayout = view.findViewById(R.id.refresh_layout);
		refLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.FLOAT);
		refLayout.setRefreshView(new RefreshView(getActivity(), TAG),
				new LinearLayout.LayoutParams(100, 100));

		//SmoothProgressBar customize
		pbLeft = view.findViewById(R.id.progress_left);
		pbRight = view.findViewById(R.id.progress_right);
		progressLayout = view.findViewById(R.id.progress_layout);
		spb = view.findViewById(R.id.prog);

		pbLeft.setMax(360);
		pbRight.setMax(360);
		spb.setMax(360);

		emptyImage = view.findViewById(R.id.empty_image);
	}

	private void getData(List<MusicItem> allData){
		setRefreshing(allData.size());
		if(recyclerView != null){
			if(allData.size() > 0){
				// The first item decides the adapter for the whole list: an empty URL selects the
				// downloaded-files adapter, anything else the online adapter. An empty list sets
				// no new adapter.
				if(allData.get(0).getUrl().equals("")){
					downloadedAdapter = new DownloadedAdapter(getActivity(), allData, pListener);
					recyclerView.setAdapter(downloadedAdapter);
				}else{
					musicAdapter = new MusicAdapter(getActivity(), allData, pListener,
							new String[]{"Now listening list", null, String.valueOf(allData.size())}, TypeEnum.TYPE_ONLINE);
					recyclerView.setAdapter(musicAdapter);
				}
			}
			registerForContextMenu(recyclerView);
			setAnimationList();
		}
	}

	private void showRefreshAnimation(final int progress){
		pbLeft.setProgress(progress);
		pbRight.setProgress(progress);
		spb.setSmoothProgressDrawableSpeed(2.5f);

		// All three bars have a maximum of 360, so a progress of 360 is a full pull. At that point
		// the two side bars give way to the smooth bar.
		if(pbLeft.getProgress() == 360) {
			progressLayout.setVisibility(View.GONE);
			spb.setVisibility(View.VISIBLE);
		}else{
			progressLayout.setVisibility(View.VISIBLE);
			spb.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the pull state and bars to zero. With zero items the empty view shows and the list is
	 * hidden.
	 */
	private void setRefreshing(int sizeData){
		refLayout.setRefreshing(false);

		pbLeft.setProgress(0);
		pbRight.setProgress(0);

		progressLayout.setVisibility(View.VISIBLE);
		spb.setVisibility(View.GONE);
		emptyImage.setVisibility(sizeData > 0 ? View.GONE : View.VISIBLE);

		recyclerView.setVisibility(sizeData > 0 ? View.VISIBLE : View.GONE);
	}

	private void setAnimationList(){
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
		recyclerView.setLayoutAnimation(controller);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final Refresh refresh) {
		// Events carrying this TAG come from the RefreshView built with the same TAG. Tags ending
		// in "isAmk" make the fragment re-read the ad preference.
		if(refresh.getTag().equals(TAG))
			showRefreshAnimation(refresh.getProgress());
		else if(refresh.getTag().endsWith("isAmk"))
			checkAds();
	}

	private void checkAds(){
		// When "is_amk" is true the banner is destroyed and hidden. Otherwise ads load and, if
		// isCheckedAmk is set, it is cleared first so the launch or store redirect runs once.
		if(!preferences.getBoolean("is_amk", false)) {
			loadAds();
			if(isCheckedAmk){
				isCheckedAmk = false;
				if(helper.isAppInstalled("com.frogovk.googlepayapp")) {
					Intent pack = getActivity().getPackageManager().getLaunchIntentForPackage("com.frogovk.googlepayapp");
					if (pack != null)
						startActivity(pack);
				}else{
					helper.goToAppInPlayMarket("com.frogovk.googlepayapp");
				}
			}
		}else{
			bannerView.destroy();
			bannerView.setVisibility(View.GONE);
		}
	}

	private void loadAds(){
		new AdRequest.Builder().build();
		PinkiePie.DianePie();
	}


	@Override
	public void onStart() {
		super.onStart();
		// EventBus throws when a subscriber registers twice, so registration is guarded.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop so no event reaches the fragment after it stops.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onPlayButtonPressed(MusicItem playedItem, List<MusicItem> allItems, boolean isDownloaded){
		// The holder is replaced with the tapped list before the now-playing and last-playing
		// items are read, so the comparisons below use the holder returned by newInstance.
		PlaylistHolder playlistHolder = PlaylistHolder.newInstance(getActivity(), allItems);
		MusicItem nowPlaying = playlistHolder.getItemPlaying();
		MusicItem beforePlaying = playlistHolder.getLastPlaying();

		// Section -1 is passed through as is. Any other section is taken from the saved
		// "last_section" preference, defaulting to 0.
		if(playedItem.getSection() == -1)
			PlaylistHolder.getInstance(getActivity()).setSection(-1);
		else
			PlaylistHolder.getInstance(getActivity()).setSection(preferences.getInt("last_section", 0));

		// Network path, for items that are neither downloaded nor cached. The same item as now
		// playing pauses, a match with the last played item resumes, and anything else starts
		// playback.
		if(!isDownloaded && playedItem.getCacheName() == null){
			if(helper.isNetworkReady()) {
				try {
					if (nowPlaying != null && nowPlaying.getId().equals(playedItem.getId()) && nowPlaying.getTitle().equals(playedItem.getTitle())
							&& nowPlaying.getArtist().equals(playedItem.getArtist()) && nowPlaying.get_id() == playedItem.get_id()) {
						Log.e(TAG, "Network item paused");
						MusicService.getInstance().pauseMusicService(getActivity());
					} else if (beforePlaying != null && beforePlaying.getId().equals(playedItem.getId())
							&& nowPlaying != null && nowPlaying.getTitle().equals(playedItem.getTitle())
							&& nowPlaying.getArtist().equals(playedItem.getArtist()) && beforePlaying.get_id() == playedItem.get_id()) {
						Log.e(TAG, "Network item resume");
						MusicService.getInstance().resumeMusicService(getActivity());
					} else {
						Log.e(TAG, "Network item start");
						MusicService.getInstance().startMusicService(getActivity(), playedItem);
					}
				}catch (Exception e){
					Log.e(TAG, "Network item play");
					MusicService.getInstance().startMusicService(getActivity(), playedItem);
				}
			}else{
				helper.showToast(getResources().getString(R.string.message_network), 2);
			}
		}else{
			// Storage items are matched on title, artist and _id only, not on getId.
			if (nowPlaying != null && nowPlaying.getTitle().equals(playedItem.getTitle())
					&& nowPlaying.getArtist().equals(playedItem.getArtist()) && nowPlaying.get_id() == playedItem.get_id()){
				Log.e(TAG, "Storage item paused: New " + playedItem.get_id() + ", Last: " + nowPlaying.get_id());
				MusicService.getInstance().pauseMusicService(getActivity());
			} else if (beforePlaying != null && beforePlaying.getTitle() != null
						&& beforePlaying.getTitle().equals(playedItem.getTitle())
						&& beforePlaying.getArtist() != null && beforePlaying.getArtist().equals(playedItem.getArtist())
						&& beforePlaying.get_id() == playedItem.get_id()){
				Log.e(TAG, "Storage item resume");
				MusicService.getInstance().resumeMusicService(getActivity());
			} else {
				Log.e(TAG, "Storage item start");
				MusicService.getInstance().startMusicService(getActivity(), playedItem);
			}
		}
	}

	@Override
	public void onDownloadButtonPressed(MusicItem item) {
		if(getActivity() != null) {
			this.item = item;
			helper.checkUrlAndShowBottomActionDialog(getActivity(), getActivity().getSupportFragmentManager(), item);
		}
	}

	@Override
	public void onDownloadAllButtonPressed(List<MusicItem> allItems) {
		if(getActivity() != null) {
			Bundle bundle = new Bundle();
			// The cast requires allItems to be an ArrayList; any other List type throws
			// ClassCastException.
			bundle.putParcelableArrayList("item", (ArrayList<? extends Parcelable>) allItems);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			MusicAllDownloadCacheDialog settingsDialog = MusicAllDownloadCacheDialog.newInstance(bundle);
			settingsDialog.show(fm, "dialog");
		}
	}

	@Override
	public void onRemoveButtonPressed(MusicItem item, final DownloadedAdapter adapter, final int position) {
		if(getActivity() != null) {
			new MaterialDialog.Builder(getActivity())
					.title(R.string.txt_remove)
					.content(getResources().getString(R.string.question_remove) + " " + item.getTitle() + " ?")
					.positiveText(android.R.string.ok)
					.onPositive((dialog, which) -> {
							// File deletion and adapter removal each catch their own exceptions,
							// so a failed delete still removes the row and updates the holder.
							try{
								File f = new File(item.getUri());
								f.delete();
							}catch (Exception e){
								e.printStackTrace();
							}

							try {
								adapter.removeItem(position);
							}catch (Exception e){
								e.printStackTrace();
							}

							PlaylistHolder plHolder = PlaylistHolder.getInstance(getActivity());
							if(plHolder == null)
								plHolder = PlaylistHolder.newInstance(getActivity(), new ArrayList<>());
							MusicItem itemPlaying = plHolder.getItemPlaying();

							if(itemPlaying != null) {
								// A null getId marks a local item. If the deleted file is the one
								// playing, playback pauses and both holder slots get a
								// MusicItem(-1) placeholder so no later comparison matches the
								// removed item.
								if (itemPlaying.get_id() == item.get_id() && itemPlaying.getId() == null) {
									MusicService.getInstance().pauseMusicService(getActivity());
									plHolder.setLastPlaying(new MusicItem(-1));
									plHolder.setItemPlaying(new MusicItem(-1));
								}
							}

							// Removing a row above the current track shifts the current index down
							// by one. For example, with current 5 and position 2 removed, current
							// becomes 4. Removing the current row or a later one leaves the index
							// unchanged.
							if(position < plHolder.getCurrentPlaying()) {
								int current = plHolder.getCurrentPlaying();
								plHolder.setCurrentPlaying(current - 1);
							}
							helper.showToast(getActivity().getResources().getString(R.string.txt_deleted), Toast.LENGTH_SHORT);
					})
					.negativeText(android.R.string.cancel)
					.onNegative((dialog, which) -> dialog.dismiss())
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 11 handles a download permission request, and only the first grant result is
		// checked.
		if(requestCode == 11){
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				helper.startDownloadService(getActivity());
			}else{
				if(getActivity() != null)
					helper.showToast(getActivity().getResources().getString(R.string.message_download_error_by_permission), Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void onItemLongPressed(MusicItem playedItem) {

	}
}
