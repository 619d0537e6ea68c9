package io.ratex

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Mounts [RaTeXView] for JS under the name `RaTeXView`.
 */
class RaTeXViewManager : SimpleViewManager<RaTeXView>() {
    override fun getName() = NAME

    override fun createViewInstance(context: ThemedReactContext) = RaTeXView(context)

    @ReactProp(name = "latex")
    fun setLatex(view: RaTeXView, value: String?) {
        view.latex = value.orEmpty()
    }

    @ReactProp(name = "displayMode")
    fun setDisplayMode(view: RaTeXView, value: Boolean) {
        view.displayMode = value
    }

    @ReactProp(name = "fontPreset")
    fun setFontPreset(view: RaTeXView, value: String?) {
        view.fontPreset = value ?: "katex"
    }

    /** JS passes the colour as a double, as to [RaTeXModule.parse]; unset, it is opaque black. */
    @ReactProp(name = "color", defaultDouble = 4278190080.0)
    fun setColor(view: RaTeXView, value: Double) {
        view.color = value.toLong().toInt()
    }

    @ReactProp(name = "fontSize", defaultFloat = 16f)
    fun setFontSize(view: RaTeXView, value: Float) {
        view.fontSize = value
    }

    /** The formula is laid out once after each batch of props, so it sees them together. */
    override fun onAfterUpdateTransaction(view: RaTeXView) {
        super.onAfterUpdateTransaction(view)
        view.update()
    }

    companion object {
        const val NAME = "RaTeXView"
    }
}
