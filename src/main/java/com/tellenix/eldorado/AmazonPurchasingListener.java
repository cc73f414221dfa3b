package com.tellenix.eldorado;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives Amazon's purchase answers (the activity registers it on Amazon builds). A successful
 * receipt goes to the game's server through StoreHelper.verifyAmazonReceipt; anything else, or a
 * receipt that cannot be sent, fails the purchase to Lua.
 */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final Logger logger = LoggerFactory.getLogger(AmazonPurchasingListener.class);

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        logger.info("Amazon purchase response status={}", status);
        StoreHelper store = StoreHelper.sharedManager();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            if (store.verifyAmazonReceipt(response.getUserData().getUserId(), receipt.getReceiptId(), receipt.getSku())) {
                return;
            }
        }
        store.handleBillingFailure("");
    }
}
