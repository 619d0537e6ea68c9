/*
 * Presents two React Native packages as a single package that supports on-demand view managers.
 * Eager creation of the full list goes to packageDelegate, while listing names and creating one
 * manager by name go to viewManagerDelegate. The two delegates are called independently, so
 * nothing here ties the reported names to the eager list.
 */
package com.torbetra.container

import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 按需暴露 View Manager：完整列表委托给 packageDelegate，按名称查询与创建委托给 viewManagerDelegate。
 */
internal class LazyViewOnlyReactPackage(
    private val packageDelegate: ReactPackage,
    private val viewManagerDelegate: ViewManagerOnDemandReactPackage,
) : ReactPackage, ViewManagerOnDemandReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        packageDelegate.createViewManagers(reactContext)

    override fun getViewManagerNames(reactContext: ReactApplicationContext): Collection<String> =
        viewManagerDelegate.getViewManagerNames(reactContext)

    override fun createViewManager(
        reactContext: ReactApplicationContext,
        viewManagerName: String,
    ): ViewManager<*, *>? = viewManagerDelegate.createViewManager(reactContext, viewManagerName)
}
