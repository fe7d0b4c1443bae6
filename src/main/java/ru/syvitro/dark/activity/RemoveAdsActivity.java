/*
 * Shows a screen that sells ad removal through the in-app billing helper and reports the purchase
 * to the app's pay server. onCreate binds the views, starts billing setup, and fills a profile
 * card from the intent extras. When billing setup succeeds and the intent action is "btn_click",
 * the activate tap is simulated. A tap on activate creates a UUID payload, launches the purchase
 * flow and posts a pay request. The purchase result arrives through onActivityResult, then the
 * purchase listener, an inventory query and a consume step, and finally a paid request whose
 * success sets a preference flag and restarts the app.
 */
package ru.syvitro.dark.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.syvitro.dark.R;
import ru.syvitro.dark.app.App;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.util.IabHelper;
import ru.syvitro.dark.util.IabResult;
import ru.syvitro.dark.util.Inventory;
import ru.syvitro.dark.util.Purchase;

public class RemoveAdsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = RemoveAdsActivity.class.getSimpleName();

    /**
     * Payload regenerated on every activate tap; openPayDialog and sendPayRequest both read it, so
     * it must be set before either runs.
     */
    private String uuid;
    private ImageView btnCancel;
    private FrameLayout btnActivate;
    private TextView txtActivate;
    private ProgressBar progressBar;
    private IabHelper mHelper;
    private String userID;
    /**
     * Intent action read in setData; the billing setup callback checks it to decide whether to
     * start the purchase without a tap.
     */
    private String action;
    private ImageView cover;
    private String name;
    private String surname;
    private TextView fullName;
    private TextView userId;
    private SharedPreferences preferences;
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        initializeComponents();
        // Only these two views route clicks to onClick; any other id falls into its default
        // branch.
        setOnClickListeners(btnCancel, btnActivate);
        setStatusBarColor();
        // Runs after the bar is painted white so that the light-status-bar flag gives dark icons
        // on M and above.
        setStatusBarTextColor();
        setData();
    }

    private void setStatusBarTextColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemBarTheme(this, false);
        }
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public static void setSystemBarTheme(final Activity pActivity, final boolean pIsDark) {
        int lFlags = pActivity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the light-status-bar bit is changed and other visibility flags are kept; with
        // pIsDark false the bit is ORed in, and with true it is masked out.
        pActivity.getWindow().getDecorView().setSystemUiVisibility(pIsDark ? (lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (lFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    private void setData() {
        // With no intent or no extras the method returns before assigning any fields, so the views
        // keep their layout defaults and action stays null.
        if (getIntent() == null) return;
        if (getIntent().getExtras() == null) return;
        String image_200 = getIntent().getStringExtra("image_200");
        name = getIntent().getStringExtra("name");
        surname = getIntent().getStringExtra("surname");
        userID = getIntent().getStringExtra("USER_ID");
        action = getIntent().getAction();

        // The value "NA" is shown as "id 0"; any other value is shown after the "id " prefix.
        if (!userID.equals("NA")) {
            userId.setText("id " + userID);
        } else {
            userId.setText("id " + "0");
        }
        // Both parts must be present, otherwise the placeholder text is shown.
        if (name != null && surname != null) {
            fullName.setText(name + " " + surname);
        } else {
            fullName.setText("Name Surname");
        }
        // Without an image URL the cover falls back to the default user drawable instead of
        // loading through Glide.
        if (image_200 != null) {
            Glide.with(this).load(image_200).into(cover);
        } else {
            cover.setBackgroundResource(R.drawable.ic_user);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    private void initializeComponents() {
        helper = Helper.getInstance(this);
        progressBar = (ProgressBar) findViewById(R.id.prog_snackbar);
        btnCancel = (ImageView) findViewById(R.id.btn_cancel);
        btnActivate = (FrameLayout) findViewById(R.id.btn_activate);
        txtActivate = (TextView) findViewById(R.id.txt_activate);
        cover = (ImageView) findViewById(R.id.cover);
        fullName = (TextView) findViewById(R.id.full_name);
        userId = (TextView) findViewById(R.id.user_id);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /** Инициализация помощника встроенных покупок */
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        /** Запускаем инструмент */
        mHelper.startSetup(result -> {
            if (result.isSuccess()) {
                if (action != null && action.equals("btn_click")) {
                    btnActivate.performClick(); //SimulateClick
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_activate:
                // Without a network the flow never starts and only a toast is shown.
                if (helper.isNetworkReady()) {
                    // The progress bar replaces the button label while the purchase is in
                    // progress.
                    progressBar.setVisibility(View.VISIBLE);
                    txtActivate.setVisibility(View.GONE);
                    // The UUID is created first so that the billing flow and the server request
                    // carry the same developer payload.
                    generateUUID();
                    openPayDialog();
                    sendPayRequest();
                } else {
                    helper.showToast(getString(R.string.message_network), 2);
                }
                break;
            default:
                break;
        }
    }

    private void generateUUID() {
        uuid = UUID.randomUUID().toString();
    }

    private void sendPayRequest() {
        // Sends the user id, the payload and the full name before the purchase completes; both
        // callbacks are empty, so the reply does not affect the flow.
        Map<String, String> map = new HashMap<>();
        map.put("user_id", userID);
        map.put("developer_payload", uuid);
        map.put("name", name + " " + surname);
        App.getPayApi().sendPayRequest(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void openPayDialog() {
        // 222 is the request code of the purchase flow
        mHelper.launchPurchaseFlow(this, "ru.syvitro.vkplayerblue1", 222, mPurchaseFinishedListener, uuid);
    }

    /**
     * Reached from handleActivityResult in onActivityResult; a failed result stops here, and only
     * a purchase of this SKU starts the consume chain.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
        if (result.isFailure()) {
            return;
        } else if (purchase.getSku().equals("ru.syvitro.vkplayerblue1")) {
            consumeItem();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Передаем результаты покупки обратно в мастер дополнений.
        // Если результатом обработки данного запроса был платёж, данный метод
        // вернёт значение "true" и результаты покупки будут доступны в методе
        // "mPurchaseFinishedListener".
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Не ожидалось, что результатом данного метода будет "false".
            // Если такое произошло, то обработка будет идти в следующем обработчике "onActivityResult"
            // и, в конечном счете, будет обработана в методе "onActivityResult" родительского класса.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* Потребление купленного товара */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On a successful query, the purchase of this SKU is taken from the inventory and
            // consumed, and the outcome goes to mConsumeFinishedListener.
            if (!result.isFailure()) {
                mHelper.consumeAsync(inventory.getPurchase("ru.syvitro.vkplayerblue1"), mConsumeFinishedListener);
                inventory.getPurchase("ru.syvitro.vkplayerblue1");
            }
        }
    };

    /**
     * Starts the second step of the chain: inventory query, then consume, then the paid request.
     */
    void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * The paid request is sent only after a successful consume; a failed consume shows a toast and
     * nothing is reported.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = (purchase, result) -> {
        if (result.isSuccess()) {
            helper.showToast(getString(R.string.message_payment_successful), 0);
            sendPaidRequest(purchase);
        } else {
            helper.showToast(getString(R.string.message_payment_failed), 1);
        }
    };

    private void sendPaidRequest(Purchase purchase) {
        // The map holds Objects because it mixes the string fields with the purchase time and
        // state values taken from the purchase.
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userID);
        map.put("order_id", purchase.getOrderId());
        map.put("package_name", purchase.getPackageName());
        map.put("product_id", purchase.getSku());
        map.put("purchase_time", purchase.getPurchaseTime());
        map.put("purchase_state", purchase.getPurchaseState());
        map.put("developer_payload", purchase.getDeveloperPayload());
        map.put("purchase_token", purchase.getToken());
        App.getPayApi().sendPaidRequest(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-successful HTTP reply leaves the flag unset and skips the restart.
                if (!response.isSuccessful()) {
                    return;
                }
                // The flag is saved with apply, and the restart is posted 1500 ms later on a
                // Handler.
                preferences.edit().putBoolean("is_amk", true).apply();
                new Handler().postDelayed(() -> restartApp(), 1500);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.getMessage();
            }
        });
    }

    /**
     * Opens the splash screen in a new task, finishes this screen, then ends the process, so the
     * app starts again with the saved flag.
     */
    private void restartApp() {
        Intent i = new Intent(this, SplashScreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Firebase Analytics
     **/
    private void setEvent(String event_listener) {
        FirebaseAnalytics google = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putInt("VERSION_NAME", Integer.parseInt("6.2"));
        google.logEvent("SHOW_NOTIFICATION_AUTO", bundle);
    }
}
