/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not served): a billing service that is
 * not rebuilt. See PurchasingService.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    ENTITLED
}
