// Stand-in for Umeng one-click login's page configuration: the auth page's settings by name, and
// the app's own views registered on the page.
package com.umeng.umverify.view

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import com.umeng.umverify.listener.UMCustomInterface

class UMAuthUIConfig(val values: Map<String, Any?>) {
  @Suppress("FunctionName")
  class Builder {
    private val values = LinkedHashMap<String, Any?>()

    /**
     * Only stores each setting under its name; of these, the helper stub reads just the logo, the
     * login button text, the checkbox, the switch text and the privacy state, while the Umeng SDK
     * applies the settings to its page.
     */
    private fun set(key: String, value: Any?) = apply { values[key] = value }

    fun setStatusBarColor(color: Int) = set("statusBarColor", color)
    fun setStatusBarHidden(hidden: Boolean) = set("statusBarHidden", hidden)
    fun setStatusBarUIFlag(flag: Int) = set("statusBarUIFlag", flag)
    fun setLightColor(light: Boolean) = set("lightColor", light)
    fun setPageBackgroundDrawable(drawable: Drawable) = set("pageBackground", drawable)
    fun setNavColor(color: Int) = set("navColor", color)
    fun setNavHidden(hidden: Boolean) = set("navHidden", hidden)
    fun setNavText(text: String) = set("navText", text)
    fun setNavTextColor(color: Int) = set("navTextColor", color)
    fun setNavTextSize(size: Int) = set("navTextSize", size)
    fun setNavReturnHidden(hidden: Boolean) = set("navReturnHidden", hidden)
    fun setAuthPageActIn(enterAnim: String, exitAnim: String) = set("pageActIn", enterAnim to exitAnim)
    fun setAuthPageActOut(enterAnim: String, exitAnim: String) = set("pageActOut", enterAnim to exitAnim)
    fun setWebViewStatusBarColor(color: Int) = set("webViewStatusBarColor", color)
    fun setNumberColor(color: Int) = set("numberColor", color)
    fun setNumberSize(size: Int) = set("numberSize", size)
    fun setNumberTypeface(typeface: Typeface) = set("numberTypeface", typeface)
    fun setLogBtnText(text: String) = set("logBtnText", text)
    fun setLogBtnTextColor(color: Int) = set("logBtnTextColor", color)
    fun setLogBtnTextColorStateList(colors: ColorStateList) = set("logBtnTextColors", colors)
    fun setLogBtnTextSize(size: Int) = set("logBtnTextSize", size)
    fun setLogBtnBgStateListDrawable(drawable: Drawable) = set("logBtnBackground", drawable)
    fun setLogBtnHeight(height: Int) = set("logBtnHeight", height)
    fun setLogBtnMarginLeftAndRight(margin: Int) = set("logBtnMargin", margin)
    fun setSwitchAccText(text: String) = set("switchAccText", text)
    fun setSwitchAccTextColor(color: Int) = set("switchAccTextColor", color)
    fun setSwitchAccTextSize(size: Int) = set("switchAccTextSize", size)
    fun setPrivacyState(checked: Boolean) = set("privacyState", checked)
    fun setLogBtnToastHidden(hidden: Boolean) = set("logBtnToastHidden", hidden)
    fun setCheckboxHidden(hidden: Boolean) = set("checkboxHidden", hidden)
    fun setCheckBoxWidth(width: Int) = set("checkBoxWidth", width)
    fun setCheckBoxHeight(height: Int) = set("checkBoxHeight", height)
    fun setUncheckedImgDrawable(drawable: Drawable) = set("uncheckedImg", drawable)
    fun setCheckedImgDrawable(drawable: Drawable) = set("checkedImg", drawable)
    fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = set("privacyColors", baseColor to linkColor)
    fun setPrivacyTextSize(size: Int) = set("privacyTextSize", size)
    fun setPrivacyTextSizeDp(size: Int) = set("privacyTextSizeDp", size)
    fun setPrivacyMargin(margin: Int) = set("privacyMargin", margin)
    fun setProtocolGravity(gravity: Int) = set("protocolGravity", gravity)
    fun protocolLineSpaceDp(space: Int) = set("protocolLineSpaceDp", space)
    fun setVendorPrivacyPrefix(prefix: String) = set("vendorPrivacyPrefix", prefix)
    fun setVendorPrivacySuffix(suffix: String) = set("vendorPrivacySuffix", suffix)
    fun setLogoWidth(width: Int) = set("logoWidth", width)
    fun setLogoHeight(height: Int) = set("logoHeight", height)
    fun setLogoOffsetY(offset: Int) = set("logoOffsetY", offset)
    fun setSloganText(text: String) = set("sloganText", text)
    fun setSloganTextColor(color: Int) = set("sloganTextColor", color)
    fun setSloganTextSize(size: Int) = set("sloganTextSize", size)
    fun setSloganHidden(hidden: Boolean) = set("sloganHidden", hidden)
    fun setSloganOffsetY(offset: Int) = set("sloganOffsetY", offset)
    fun setNumFieldOffsetY(offset: Int) = set("numFieldOffsetY", offset)
    fun setLogBtnOffsetY(offset: Int) = set("logBtnOffsetY", offset)
    fun setSwitchOffsetY(offset: Int) = set("switchOffsetY", offset)
    fun setPrivacyOffsetY_B(offset: Int) = set("privacyOffsetY_B", offset)
    fun setLogoHidden(hidden: Boolean) = set("logoHidden", hidden)
    fun setLogoImgPath(path: String) = set("logoImgPath", path)
    fun setAppPrivacyOne(name: String, url: String) = set("privacyOne", name to url)
    fun setAppPrivacyTwo(name: String, url: String) = set("privacyTwo", name to url)

    fun create() = UMAuthUIConfig(values.toMap())
  }
}

class UMAuthRegisterViewConfig(val view: View?, val rootViewId: Int, val customInterface: UMCustomInterface?) {
  class Builder {
    private var view: View? = null
    /**
     * The helper stub ignores this id and adds each registered view that has no parent to the page
     * body, where the Umeng SDK uses the id to pick the part of the page that holds the view.
     */
    private var rootViewId = 0
    private var customInterface: UMCustomInterface? = null

    fun setView(view: View) = apply { this.view = view }

    fun setRootViewId(id: Int) = apply { rootViewId = id }

    fun setCustomInterface(customInterface: UMCustomInterface) = apply { this.customInterface = customInterface }

    fun build() = UMAuthRegisterViewConfig(view, rootViewId, customInterface)
  }
}
