/*
 * Shows the current playlist in a list with pull-to-refresh and an optional ad banner.
 * onCreateView looks up the views, reads the playlist from PlaylistHolder and builds an adapter
 * that suits the items. Refresh events from the event bus move two progress bars while the list is
 * pulled, or recheck the ad setting. List button presses and download permission results are
 * passed on to MusicItemActions and helper. The fragment listens to the bus only between onStart
 * and onStop.
 */
package ru.syvitro.dark.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.FindActivity;
import ru.syvitro.dark.adapter.DownloadedAdapter;
import ru.syvitro.dark.adapter.MusicAdapter;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.enums.TypeEnum;
import ru.syvitro.dark.holder.PlaylistHolder;
import ru.syvitro.dark.listener.MusicItemListener;
import ru.syvitro.dark.main.MainFragment;
import ru.syvitro.dark.main.MusicItemActions;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;
import ru.syvitro.dark.view.RefreshView;

public class PlayerListFragment extends MainFragment implements MusicItemListener{


	/**
	 * Holds FindActivity's simple name, not this class's; the same value is given to RefreshView
	 * and compared with each Refresh event's tag, so only events carrying it move this fragment's
	 * bars.
	 */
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
	private MusicItemActions actions;

	private String userID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initializeComponents has to run before the first getData call, because getData and
		// setRefreshing use refLayout, the progress bars, emptyImage and recyclerView.
		View view = inflater.inflate(R.layout.frag_player_list, container, false);
		initializeComponents(view);
		pListener = this;
		actions = new MusicItemActions(getActivity());
		playlistHolder = PlaylistHolder.getInstance(getActivity());
		// Pulling to refresh reads the holder's playlist again and builds a new adapter for it.
		refLayout.setOnRefreshListener(() -> {
			getData(playlistHolder.getPlaylist());
		});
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

		pbLeft.setMax(RefreshView.MAX_PROGRESS);
		pbRight.setMax(RefreshView.MAX_PROGRESS);
		spb.setMax(RefreshView.MAX_PROGRESS);

		emptyImage = view.findViewById(R.id.empty_image);
	}

	/**
	 * The first item's URL picks the adapter: an empty URL gives DownloadedAdapter, otherwise
	 * MusicAdapter with a header array whose third entry is the count (12 items give "12"). An
	 * empty list keeps whatever adapter is already set, and setRefreshing hides the list.
	 */
	private void getData(List<MusicItem> allData){
		setRefreshing(allData.size());
		if(recyclerView != null){
			if(allData.size() > 0){
				// Only the first item decides for the whole list, so a mixed list uses one adapter
				// for every item.
				if(allData.get(0).getUrl().equals("")){
					downloadedAdapter = new DownloadedAdapter(getActivity(), allData, pListener);
					recyclerView.setAdapter(downloadedAdapter);
				}else{
					musicAdapter = new MusicAdapter(getActivity(), allData, pListener,
							new String[]{"Now listening list", null, String.valueOf(allData.size())}, TypeEnum.TYPE_ONLINE);
					recyclerView.setAdapter(musicAdapter);
				}
			}
			// Runs even when the list is empty, so the context menu and fall-down animation are
			// always set up.
			registerForContextMenu(recyclerView);
			setAnimationList();
		}
	}

	/**
	 * Both side bars get the same value. When the left bar reaches RefreshView.MAX_PROGRESS, the
	 * pair is hidden and the smooth bar is shown in its place. Any lower value shows the pair
	 * again.
	 */
	private void showRefreshAnimation(final int progress){
		pbLeft.setProgress(progress);
		pbRight.setProgress(progress);
		spb.setSmoothProgressDrawableSpeed(2.5f);

		if(pbLeft.getProgress() == RefreshView.MAX_PROGRESS) {
			progressLayout.setVisibility(View.GONE);
			spb.setVisibility(View.VISIBLE);
		}else{
			progressLayout.setVisibility(View.VISIBLE);
			spb.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends any running pull spinner and sets both side bars back to 0 before the list is shown.
	 * With size 0 the empty image is shown and the list is hidden; any positive size does the
	 * opposite.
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

	/**
	 * Delivered on the main thread because the handlers change view state. A tag equal to TAG
	 * carries pull progress, and a tag ending in "isAmk" makes the fragment read the ad setting
	 * again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final Refresh refresh) {
		if(refresh.getTag().equals(TAG))
			showRefreshAnimation(refresh.getProgress());
		else if(refresh.getTag().endsWith("isAmk"))
			checkAds();
	}

	private void checkAds(){
		// A missing "is_amk" preference counts as false, so ads load by default. When the value is
		// true, the banner is destroyed and hidden.
		if(!preferences.getBoolean("is_amk", false)) {
			loadAds();
			if(isCheckedAmk){
				isCheckedAmk = false;
				// If the fixed package is installed, its launch intent is started, and a null
				// intent starts nothing. Otherwise helper opens that package in the store.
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
		// onStart can run again after onStop, and EventBus throws if one subscriber registers
		// twice, so the fragment registers only when it isn't already registered.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop, so no events reach the views after this point.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onPlayButtonPressed(MusicItem playedItem, List<MusicItem> allItems, boolean isDownloaded){
		actions.onPlayButtonPressed(playedItem, allItems, isDownloaded);
	}

	@Override
	public void onDownloadButtonPressed(MusicItem item) {
		actions.onDownloadButtonPressed(item);
	}

	@Override
	public void onDownloadAllButtonPressed(List<MusicItem> allItems) {
		actions.onDownloadAllButtonPressed(allItems);
	}

	@Override
	public void onRemoveButtonPressed(MusicItem item, final DownloadedAdapter adapter, final int position) {
		actions.onRemoveButtonPressed(item, adapter, position);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// WRITE_READ_PERMISSION handles a download permission request, and only the first grant
		// result is checked. An interrupted request gives empty results and starts nothing.
		if(requestCode == Constant.WRITE_READ_PERMISSION && grantResults.length > 0){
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
