package com.jalderix.nitro.iap

// The structs the variants carry. Nothing here reads their fields, so they hold none yet.

class AdvancedCommerceInfoIOS

class AdvancedCommerceItemDetailsIOS

class AdvancedCommerceRefundIOS

class AndroidSubscriptionOfferInput

class InitConnectionConfig

class NitroAvailablePurchasesAndroidOptions

class NitroAvailablePurchasesIosOptions

class NitroOneTimePurchaseOfferDetail

class NitroSubscriptionStatus

class NitroVerifyPurchaseWithProviderError

class SubscriptionProductReplacementParamsAndroid

class WinBackOfferInputIOS
