package com.qualavik.appframework.inapp;

import android.app.Activity;

import com.qualavik.appframework.activity.ActivityLifecycleHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * <p> 인앱 결재 처리용 어댑터</p>
 */
public interface InAppAdapter extends ActivityLifecycleHandler {
    /**
     * States an adapter reports through onInAppAdapterInitResult after initAdapter is called.
     */
    public enum AdapterState {
        Closed,
        Opening,
        NeedRetry,
        Opened,
        NotAvailable
    }

    /**
     * Each callback passes the adapter back, so one listener can tell several adapters apart.
     * Inventory, purchase and consume results are reported only as success or failure.
     */
    public interface Listener {
        void onInAppAdapterInitResult(InAppAdapter adapter, AdapterState adapterState);
        void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean isSuccess);
        void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean isSuccess);
        void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean isSuccess);
    }


    /**
     * 인앱 결재 어댑터 초기화
     */
    boolean initAdapter(Activity activity, String apiKey, int requestCode, boolean bRetry, Listener listener);

    /**
     * 인앱 결재 어댑터 종료
     */
    void closeAdapter();

    /**
     * 판매품 정보 얻기
     */
    boolean queryInventory(List<String> skuList);

    /**
     * 인앱 구매 시작
     */
    void requestPurchase(Activity activity, String productId, int requestCode);

    /**
     * 소비처리 완료
     */
    void consumePurchase(Activity activity);

    /**
     *  현재 주문중인 Item의 정보 얻기
     */
    JSONObject getCurrentPurchaseData();

    /**
     *  현재 주문중인 Item의 productId 얻기
     */
    String getCurrentProductId();

    /**
     *  ProductId에 지정된 Item의 가격 정보가 있는지 여부
     */
    boolean hasItemPrice(String productId);

    /**
     *  ProductId에 지정된 Item의 가격 얻기
     */
    String getItemPrice(String productId);

    /**
     *  ProductId에 지정된 Item의 가격을 숫자로 얻기
     */
    double getItemPriceDouble(String productId);

    /**
     *  ProductId에 지정된 Item의 가격 통화 얻기
     */
    String getItemPriceCurrency(String productId);

}
