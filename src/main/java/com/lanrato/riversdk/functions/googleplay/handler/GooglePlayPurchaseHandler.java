/*
 * Adapts the SDK's generic purchase-handler contract to a Google Play billing object. Each public
 * operation forwards to that object and, for asynchronous calls, wraps the caller's callback in an
 * anonymous adapter. The adapter passes failure, error and cancel through unchanged and converts
 * success results from billing-library types (Purchase, SkuDetails, IabResult) into the SDK's
 * platform-neutral models. setup supplies the billing object with its context and key, and host
 * activity results are forwarded to it through onActivityResult. The public helpers at the end
 * copy fields between the two model families in both directions.
 */
package com.lanrato.riversdk.functions.googleplay.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.CheckUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.callback.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseRequest;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.BillingKeys;
import com.lanrato.riversdk.functions.googleplay.billing.GooglePlayBillingApi;
import com.lanrato.riversdk.functions.googleplay.billing.lib.IabResult;
import com.lanrato.riversdk.functions.googleplay.billing.lib.Purchase;
import com.lanrato.riversdk.functions.googleplay.billing.lib.SkuDetails;
import com.lanrato.riversdk.router.annotation.RiverRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Purchase handler backed by the Google Play billing implementation.
 */
@RiverRoute(path = "/googleplay/purchase")
public class GooglePlayPurchaseHandler extends PurchaseHandler {
	
	private static final String TAG = "GooglePlayPurchaseHandler";
	
	/**
	 * The handler's only state: created once in the constructor and never reassigned here, so
	 * every operation below works on the same billing instance, including after release.
	 */
	private GooglePlayBillingApi billing;
	
	public GooglePlayPurchaseHandler(){
		billing = new GooglePlayBillingApi();
	}
	
	@Override
	public String getName() {
		return "GooglePlayPurchase";
	}

	/**
	 * Left empty: the billing object is initialised later in setup, where the platform config and
	 * its key are available.
	 */
	@Override
	public void init(Context context) {

	}

	@Override
	public void setup(Context context, PlatformInfo.PlatformConfig config, final PurchaseCallback<Integer> callback) {
		LogHelper.i(TAG, "PlatformConfig : " +CheckUtils.objectToString(config));
		// With a null config, billing.init is never called and the callback never fires. The
		// config's API key is passed on as the billing public key.
		if(billing != null && config != null){
			String publicKey = config.getApiKey();
			billing.init(context, publicKey, callback);
		}
	}

	@Override
	public void queryPurchases(Context context, String itemType, final PurchaseCallback<List<StorePurchaseData>> callback) {
		if(billing != null){
			billing.queryInventory(context, itemType, new PurchaseCallback<Map<String, Object>>(){
				@Override
				public void onSuccess(Map<String, Object> map) {
					dispatchPurchases(map, callback);
				}

				@Override
				public void onFailure(int errorcode, String message) {
					callback.onFailure(errorcode, message);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}

				@Override
				public void onError(int errorcode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorcode, error, extraMessage);
				}
			});
		}
	}
	
	/**
	 * Always reports success. The list holds the inventory's purchases only when the map's
	 * HAS_CONSUME entry is true; a null map or a false flag gives an empty list.
	 */
	private void dispatchPurchases(Map<String, Object> map, PurchaseCallback<List<StorePurchaseData>> callback){
		List<StorePurchaseData> purchaseList = new ArrayList<StorePurchaseData>();
		// The cast unboxes the flag, so a non-null map must contain HAS_CONSUME as a Boolean. For
		// example, HAS_CONSUME=false with two purchases in PURCHASE_LIST still delivers an empty
		// list.
		if(map != null && (Boolean) map.get(BillingKeys.HAS_CONSUME)){
			@SuppressWarnings("unchecked")
			List<Purchase> list = (List<Purchase>)map.get(BillingKeys.PURCHASE_LIST);
			for(Purchase p : list){
				purchaseList.add(toStorePurchase(p));
			}
		}
		callback.onSuccess(purchaseList);
	}

	@Override
	public void queryProductDetails(Context context, String skuKey, final PurchaseCallback<PurchaseProductDetails> callback) {
		if(billing != null){
			billing.queryInventory(context, skuKey, new PurchaseCallback<Map<String, Object>>() {
				@Override
				public void onFailure(int errorCode, String error) {
					callback.onFailure(errorCode, error);
				}

				@Override
				public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorCode, error, extraMessage);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}

				@Override
				public void onSuccess(Map<String, Object> map) {
					deliverProductDetails(map, callback);
				}
			});
		}
	}

	/**
	 * A null map still yields success, with an empty details object tagged GOOGLEPLAY. A missing
	 * SKU_DETAIL entry gives the same empty result, because toProductDetails ignores null.
	 */
	private void deliverProductDetails(Map<String, Object> map, PurchaseCallback<PurchaseProductDetails> callback){
		if(map != null){
			SkuDetails detail = (SkuDetails)map.get(BillingKeys.SKU_DETAIL);
			callback.onSuccess(toProductDetails(detail));
		}else{
			callback.onSuccess(new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY));
		}
	}

	@Override
	public void purchase(Activity activity, PurchaseRequest request, final PurchaseCallback<StorePurchaseData> callback) {
		if(billing != null){
			billing.launchPurchaseFlow(activity, request.getProductId(), request.getDeveloperPayload(), new PurchaseCallback<Purchase>() {
				@Override
				public void onFailure(int errorCode, String error) {
					callback.onFailure(errorCode, error);
				}

				@Override
				public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorCode, error, extraMessage);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}

				@Override
				public void onSuccess(Purchase p) {
					callback.onSuccess(toStorePurchase(p));
				}
			});
		}
	}
	
	@Override
	public void consumePurchases(Context context, List<StorePurchaseData> purchases, final PurchaseCallback<Map<String, Object>> callback) {
		if(billing != null){
			billing.consumePurchases(context, toPurchases(purchases), new PurchaseCallback<Map<String, Object>>() {
				@Override
				public void onSuccess(Map<String, Object> map) {
					deliverConsumeResult(map, callback);
				}

				@Override
				public void onFailure(int errorCode, String error) {
					callback.onFailure(errorCode, error);
				}

				@Override
				public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorCode, error, extraMessage);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}
			});
		}
	}
	
	@SuppressWarnings("unchecked")
	private void deliverConsumeResult(Map<String, Object> map, PurchaseCallback<Map<String, Object>> callback){
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<Purchase , IabResult> failMap = (Map<Purchase, IabResult>)map.get(BillingKeys.CONSUME_FAIL_MAP);
		Map<StorePurchaseData, PurchaseInfo> storeMap = new HashMap<StorePurchaseData, PurchaseInfo>();
		storeMap.putAll(toStorePurchaseMap(failMap));
		// These keys are string literals rather than BillingKeys constants, so callers must look
		// results up by exactly these names.
		resultMap.put("CONSUME_FAIL_MAP", storeMap);
		List<Purchase> successList = (List<Purchase>)map.get(BillingKeys.CONSUME_SUCC_LIST);
		List<StorePurchaseData> storeList = new ArrayList<StorePurchaseData>();
		storeList.addAll(toStorePurchases(successList));
		resultMap.put("CONSUME_SUCCESS_LIST", storeList);
		callback.onSuccess(resultMap);
	}
	
	@Override
	public void processPurchase(Context context, StorePurchaseData storePurchase, final PurchaseCallback<StorePurchaseData> callback) throws Exception {
	}

	@Override
	public void queryPurchaseDetails(Context context, List<String> productIdList, PurchaseCallback<JSONObject> callback) {
		if(billing != null){
			billing.querySkuDetails(context, productIdList, callback);
		}
	}

	@Override
	public boolean isServiceReady() {
		boolean isReady = false;
		if(billing != null) {
			isReady = billing.isReady();
		}
		return isReady;
	}

	@Override
	public void queryProductInfo(Context context, String skuKey, final PurchaseCallback<PurchaseProductDetails> callback) {
		if(billing != null){
			billing.querySubscriptionInventory(context, skuKey, new PurchaseCallback<Map<String, Object>>() {
				@Override
				public void onFailure(int errorCode, String error) {
					callback.onFailure(errorCode, error);
				}

				@Override
				public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorCode, error, extraMessage);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}

				@Override
				public void onSuccess(Map<String, Object> map) {
					deliverProductInfo(map, callback);
				}
			});
		}
	}

	/**
	 * Same handling as deliverProductDetails: a null map or a missing detail still produces a
	 * successful, empty GOOGLEPLAY details object.
	 */
	private void deliverProductInfo(Map<String, Object> map, PurchaseCallback<PurchaseProductDetails> callback){
		if(map != null){
			SkuDetails detail = (SkuDetails)map.get(BillingKeys.SKU_DETAIL);
			callback.onSuccess(toProductDetails(detail));
		}else{
			callback.onSuccess(new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY));
		}
	}
	
	@Override
	public void purchaseSubscription(Activity activity, PurchaseRequest request, final PurchaseCallback<StorePurchaseData> callback) {
		if(billing != null){
			billing.launchSubscriptionPurchaseFlow(activity, request.getProductId(), request.getDeveloperPayload(), new PurchaseCallback<Purchase>() {
				@Override
				public void onSuccess(Purchase p) {
					callback.onSuccess(toStorePurchase(p));
				}

				@Override
				public void onFailure(int errorCode, String error) {
					callback.onFailure(errorCode, error);
				}

				@Override
				public void onError(int errorCode, String error, Map<String, Object> extraMessage) {
					callback.onError(errorCode, error, extraMessage);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}
			});
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if(billing != null){
			billing.handleActivityResult(activity, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void release(Context context) {
		if(billing != null){
			billing.dispose();
		}
	}
	
	/**
	 * The input map must be non-null, since its entries are iterated without a check. Each failed
	 * Purchase key becomes a fresh StorePurchaseData, and each IabResult becomes a PurchaseInfo.
	 */
	public Map<StorePurchaseData, PurchaseInfo> toStorePurchaseMap(Map<Purchase, IabResult> map){
		Map<StorePurchaseData, PurchaseInfo> storeMap = new HashMap<StorePurchaseData, PurchaseInfo>();
		for(Map.Entry<Purchase, IabResult> entry : map.entrySet()){
			Purchase key = entry.getKey();
			IabResult value = entry.getValue();
			storeMap.put(toStorePurchase(key), toPurchaseResult(value));
		}
		return storeMap;
	}
	
	/**
	 * A null result gives a PurchaseInfo left at its defaults. Otherwise the response code,
	 * message and success flag are copied across.
	 */
	public PurchaseInfo toPurchaseResult(IabResult result){
		PurchaseInfo currentResult = new PurchaseInfo();
		if(result != null){
			currentResult.setResponse(result.getResponse());
			currentResult.setMessage(result.getMessage());
			currentResult.setSuccess(result.isSuccess());
		}
		return currentResult;
	}
	
	/**
	 * Null or empty input returns an empty list. A null element still adds a default Purchase,
	 * because toPurchase only skips field copying.
	 */
	public List<Purchase> toPurchases(List<StorePurchaseData> storeList){
		List<Purchase> purchaseList = new ArrayList<Purchase>();
		if(storeList != null && storeList.size() > 0){
			for(StorePurchaseData p : storeList){
				purchaseList.add(toPurchase(p));
			}
		}
		return purchaseList;
	}
	
	/**
	 * Null or empty input returns an empty list. Each element is converted by toStorePurchase,
	 * which also turns null elements into empty GOOGLEPLAY records.
	 */
	public List<StorePurchaseData> toStorePurchases(List<Purchase> purchaseList){
		List<StorePurchaseData> storeList = new ArrayList<StorePurchaseData>();
		if(purchaseList != null && purchaseList.size() > 0){
			for(Purchase p : purchaseList){
				storeList.add(toStorePurchase(p));
			}
		}
		return storeList;
	}
	
	/**
	 * The inverse of toProductDetailsList; null or empty input gives an empty list.
	 */
	public List<SkuDetails> toSkuDetailsList(List<PurchaseProductDetails> productDetailList){
		List<SkuDetails> skuDetailList = new ArrayList<SkuDetails>();
		if(productDetailList != null && productDetailList.size() > 0){
			for(PurchaseProductDetails p : productDetailList){
				skuDetailList.add(toSkuDetails(p));
			}
		}
		return skuDetailList;
	}
	
	/**
	 * Null or empty input gives an empty list, and each element is tagged GOOGLEPLAY by
	 * toProductDetails.
	 */
	public List<PurchaseProductDetails> toProductDetailsList(List<SkuDetails> skuDetailList){
		List<PurchaseProductDetails> productDetailList = new ArrayList<PurchaseProductDetails>();
		if(skuDetailList != null && skuDetailList.size() > 0){
			for(SkuDetails s : skuDetailList){
				productDetailList.add(toProductDetails(s));
			}
		}
		return productDetailList;
	}
	
	/**
	 * The result is always tagged GOOGLEPLAY, even for null input. The SKU becomes the product id,
	 * and price, currency and micros are copied verbatim with no conversion.
	 */
	public PurchaseProductDetails toProductDetails(SkuDetails skuDetail){
		PurchaseProductDetails productDetail = new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY);
		if(skuDetail != null){
			productDetail.setItemType(skuDetail.getItemType());
			productDetail.setProductId(skuDetail.getSku());
			productDetail.setType(skuDetail.getType());
			productDetail.setPrice(skuDetail.getPrice());
			productDetail.setTitle(skuDetail.getTitle());
			productDetail.setDescription(skuDetail.getDescription());
			productDetail.setJsonData(skuDetail.getJson());
			productDetail.setCurrencyCode(skuDetail.getCurrencyCode());
			productDetail.setPriceMicros(skuDetail.getPriceMicros());
		}
		return productDetail;
	}
	
	/**
	 * Field-for-field inverse of toProductDetails, where the product id becomes the SKU. The
	 * platform tag has no counterpart and is dropped.
	 */
	public SkuDetails toSkuDetails(PurchaseProductDetails productDetail){
		SkuDetails skuDetail = new SkuDetails();
		if(productDetail != null){
			skuDetail.setItemType(productDetail.getItemType());
			skuDetail.setSku(productDetail.getProductId());
			skuDetail.setType(productDetail.getType());
			skuDetail.setPrice(productDetail.getPrice());
			skuDetail.setTitle(productDetail.getTitle());
			skuDetail.setDescription(productDetail.getDescription());
			skuDetail.setJson(productDetail.getJsonData());
			skuDetail.setCurrencyCode(productDetail.getCurrencyCode());
			skuDetail.setPriceMicros(productDetail.getPriceMicros());
		}
		return skuDetail;
	}
	
	/**
	 * The numeric purchase time is stored as its decimal string, for example 1500000000000 becomes
	 * "1500000000000". The billing token becomes purchaseToken and the original JSON becomes
	 * originPurchaseData.
	 */
	public StorePurchaseData toStorePurchase(Purchase purchase){
		StorePurchaseData data = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);
		if(purchase != null){
			data.setItemType(purchase.getItemType());
			data.setOrderId(purchase.getOrderId());
			data.setPackageName(purchase.getPackageName());
			data.setProductId(purchase.getSku());
			data.setPurchaseTime(String.valueOf(purchase.getPurchaseTime()));
			data.setPurchaseState(purchase.getPurchaseState());
			data.setDeveloperPayload(purchase.getDeveloperPayload());
			data.setPurchaseToken(purchase.getToken());
			data.setSignature(purchase.getSignature());
			data.setOriginPurchaseData(purchase.getOriginalJson());
		}
		return data;
	}
	
	/**
	 * Inverse of toStorePurchase. A null argument returns a Purchase with default fields.
	 */
	public Purchase toPurchase(StorePurchaseData data){
		Purchase purchase = new Purchase();
		if(data != null){
			purchase.setItemType(data.getItemType());
			purchase.setOrderId(data.getOrderId());
			purchase.setPackageName(data.getPackageName());
			purchase.setSku(data.getProductId());
			// Long.parseLong throws NumberFormatException for a null or non-numeric string.
			// Records built by toStorePurchase round-trip, since "1500000000000" parses back to
			// 1500000000000.
			purchase.setPurchaseTime(Long.parseLong(data.getPurchaseTime()));
			purchase.setPurchaseState(data.getPurchaseState());
			purchase.setDeveloperPayload(data.getDeveloperPayload());
			purchase.setToken(data.getPurchaseToken());
			purchase.setOriginalJson(data.getOriginPurchaseData());
			purchase.setSignature(data.getSignature());
		}
		return purchase;
	}

}
